/*
 * Callback interface through which a client learns of call-session events: a new incoming session,
 * rejection, hang-up, no answer, local and remote video tracks, per-user connection states, and
 * the start and end of session closing. Every method gets the QBRTCSession involved.
 */
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.Map;

/*
 * Callback for client session
 * */
public interface QBRTCClientCallback {

    void onReceiveNewSession(QBRTCSession session);

    void onUserNotAnswer(QBRTCSession session, Integer integer);

    /**
     * Unlike the other user events, a rejection also carries a string map of extra user info.
     */
    void onCallRejectByUser(QBRTCSession qbRTCSession, Integer userId, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession session, Integer userId);

    void onLocalVideoTrackReceive(QBRTCSession qbRTCSession, QBRTCVideoTrack videoTrack);

    void onRemoteVideoTrackReceive(QBRTCSession qbRTCSession, QBRTCVideoTrack videoTrack, Integer integer);

    void onConnectionClosedForUser(QBRTCSession qbRTCSession, Integer integer);

    void onStartConnectToUser(QBRTCSession qbRTCSession, Integer integer);

    void onConnectedToUser(QBRTCSession qbRTCSession, Integer integer);

    void onDisconnectedFromUser(QBRTCSession qbRTCSession, Integer integer);

    void onDisconnectedTimeoutFromUser(QBRTCSession qbRTCSession, Integer integer);

    void onConnectionFailedWithUser(QBRTCSession qbRTCSession, Integer integer);

    void onSessionClosed(QBRTCSession session);

    void onSessionStartClose(QBRTCSession session);
}
