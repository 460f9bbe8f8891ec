/*
 * Implements the client callbacks by writing each event's method name to the Android debug log.
 * The one exception is onConnectionClosedForUser, which does nothing. It keeps no state and
 * ignores the session, user ID, user info and video track arguments, so it changes nothing in the
 * call. It can stand in as a listener that only traces the order in which events arrive.
 */
package com.quickblox.videochat.webrtcnew;

import android.util.Log;

import com.quickblox.videochat.webrtcnew.callbacks.QBRTCClientCallback;
import com.quickblox.videochat.webrtcnew.view.QBRTCVideoTrack;

import java.util.Map;

class QBRTCChatCallbackImpl implements QBRTCClientCallback {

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
    public void onCallRejectByUser(QBRTCSession session, Integer userID, Map<String, String> userInfo) {
        log("onCallRejectByUser");
    }

    @Override
    public void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack) {
        log("onLocalVideoTrackReceive");
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack, Integer userID) {
        log("onRemoteVideoTrackReceive");
    }

    /**
     * Unlike the other callbacks, this one writes nothing, so a closed connection leaves no trace
     * in the log.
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
    public void onConnectionFaildWithUser(QBRTCSession session, Integer userID) {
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
     * Shared by all the callbacks, so every entry uses the same QBRTCChatCallback tag and the
     * debug level.
     */
    private void log(String mgs){
        Log.d(TAG, mgs);
    }
}
