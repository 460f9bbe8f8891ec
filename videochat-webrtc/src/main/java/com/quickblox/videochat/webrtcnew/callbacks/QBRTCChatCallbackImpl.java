/*
 * Default listener that handles every session event by writing the callback's name to the Android
 * debug log and ignoring its arguments. It can be registered as-is to trace events, or subclassed
 * so that only the events of interest are overridden while the rest keep logging. Every method
 * goes through one private helper, so the tag and log level are set in one place.
 */
package com.quickblox.videochat.webrtcnew.callbacks;

import android.util.Log;

import com.quickblox.videochat.webrtcnew.QBRTCSession;
import com.quickblox.videochat.webrtcnew.view.QBRTCVideoTrack;

import java.util.Map;

public class QBRTCChatCallbackImpl implements QBRTCChatCallback {
    /**
     * The tag comes from the interface name, not this class, so entries from this class and any
     * subclass appear under QBRTCChatCallback.
     */
    private static final String TAG = QBRTCChatCallback.class.getSimpleName();

    @Override
    public void onReceiveNewCallWithSession(QBRTCSession session) {
        log("onReceiveNewCallWithSession");
    }

    @Override
    public void onReceiveDialingWithSession(QBRTCSession session) {
        log("onReceiveDialingWithSession");
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userID) {
        log("onUserNotAnswer");
    }

    @Override
    public void onBeginConnectToUser(QBRTCSession session, Integer userID) {
        log("onBeginConnectToUser");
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

    @Override
    public void onSessionEnd(QBRTCSession session) {
        log("onSessionEnd");
    }

    @Override
    public void onConnectedToUser(QBRTCSession session, Integer userID) {
        log("onConnectedToUser");
    }

    @Override
    public void onUserDisconnected(QBRTCSession session, Integer userID) {
        log("onUserDisconnected");
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userID) {
        log("onReceiveHangUpFromUser");
    }

    /**
     * Logs at debug level, so log viewers filtered above debug hide these entries.
     */
    private void log(String message){
        Log.d(TAG, message);
    }
}
