/*
 * Implements QBRTCClientCallback by writing each callback's name to the Android debug log under
 * one tag. It keeps no state and passes nothing on, so it can stand in wherever a client callback
 * is needed but no reaction is wanted. Each session and user argument is ignored; the log shows
 * which event fired and in what order, but not for which session or user.
 */
package com.quickblox.videochat.webrtc;

import android.util.Log;

import com.quickblox.videochat.webrtc.callbacks.QBRTCClientCallback;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.Map;

class QBRTCChatCallbackImpl implements QBRTCClientCallback {

    /**
     * Tag under which each message from this class appears in logcat, so one logcat filter on it
     * shows the whole sequence of callbacks.
     */
    private static final String TAG = "QBRTCChatCallback";

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        log("onReceiveNewSession");
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userID) {
        log("onUserNotAnswer");
    }

    @Override
    public void onStartConnectToUser(QBRTCSession session, Integer userID) {
        log("onStartConnectToUser");
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userID,
            Map<String, String> userInfo) {
        log("onCallRejectByUser");

    }

    @Override
    public void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack) {
        log("onLocalVideoTrackReceive");
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack,
            Integer userID) {
        log("onRemoteVideoTrackReceive");
    }

    /**
     * The only override here with an empty body, so a closed connection for a user leaves no log
     * line.
     */
    @Override
    public void onConnectionClosedForUser(QBRTCSession session, Integer userID) {
    }

    @Override
    public void onConnectedToUser(QBRTCSession session, Integer userID) {
        log("onConnectedToUser");

    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession session, Integer userID) {
        log("onDisconnectedFromUser");
    }

    @Override
    public void onDisconnectedTimeoutFromUser(QBRTCSession session, Integer userID) {
        log("onDisconnectedTimeoutFromUser");

    }

    @Override
    public void onConnectionFailedWithUser(QBRTCSession session, Integer userID) {
        log("onConnectionFaildWithUser");

    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        log("onSessionClosed");
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
        log("onSessionStartClose");

    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userID) {
        log("onReceiveHangUpFromUser");

    }

    /**
     * Logs at debug level through android.util.Log.d.
     */
    private void log(String s) {
        Log.d(TAG, s);
    }
}
