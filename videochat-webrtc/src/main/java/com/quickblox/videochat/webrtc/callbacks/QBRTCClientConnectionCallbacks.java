package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCException;
import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Listener for per-opponent connection events within a session. Every method except onError passes
 * the opponent's Integer ID, so one listener can tell several opponents apart. None of the seven
 * methods has a body, so implementers must define each one, and adding a method here breaks
 * existing implementations unless it gets a default body.
 */
public interface QBRTCClientConnectionCallbacks {

    /**
     * Called in case of started connection with opponent.
     *
     * @param session   - WebRTC session
     * @param userID    - ID of opponent that has started connection
     */

     void onStartConnectToUser(QBRTCSession session, Integer userID);

    /*
     * Called in case of established connection with opponent.
     *
     * @param userID    - ID of opponent that has connected
     */
    public void onConnectedToUser(QBRTCSession session, final Integer userID);


    /**
     * Called in case when peer connection closed
     *
     * @param userID    - ID of opponent whose connection was closed
     */
    public void onConnectionClosedForUser(QBRTCSession session, final Integer userID);

    /**
     * Called in case of disconnect from opponent.
     *
     * @param userID    - ID of opponent that has disconnected
     */
    public void onDisconnectedFromUser(QBRTCSession session, Integer userID);

    /**
     * Called in case of disconnect from opponent by timeout.
     *
     * @param userID    - ID of opponent that has disconnected
     */

    void onDisconnectedTimeoutFromUser(QBRTCSession session, Integer userID);


    /**
     * Called in case of connection failed with opponent.
     *
     * @param userID    - ID of opponent that has failed
     */
    public void onConnectionFailedWithUser(QBRTCSession session, Integer userID);

    /**
     * Called in case of an error in the session.
     *
     * @param exception - error that occurred
     */
    public void onError(QBRTCSession session, final QBRTCException exception);
}
