/*
 * Declares the callbacks a listener implements for call sessions; each receives the QBRTCSession
 * it concerns, and most also name one user by ID.
 */
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.Map;

public interface QBRTCClientSessionCallbacks {

    void onReceiveNewSession(QBRTCSession rtcSession);

    void onUserNotAnswer(QBRTCSession rtcSession, Integer userID);

    /**
     * This method and the next two also pass a map of string keys to string values with the user
     * ID.
     */
    void onCallRejectByUser(QBRTCSession rtcSession, Integer userID, Map<String, String> userInfo);

    void onCallAcceptByUser(QBRTCSession rtcSession, Integer userID, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession rtcSession, Integer userID, Map<String, String> userInfo);

    void onUserNoActions(QBRTCSession rtcSession, Integer userID);

    void onSessionClosed(QBRTCSession rtcSession);

    void onSessionStartClose(QBRTCSession rtcSession);
}
