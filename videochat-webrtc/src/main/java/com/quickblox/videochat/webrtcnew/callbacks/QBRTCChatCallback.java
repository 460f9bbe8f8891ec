/*
 * Listener contract for call-session events: incoming calls and dialing, per-user connection
 * progress, rejection, hang-up, disconnection and no-answer, the arrival of local and remote video
 * tracks, and the end of the session. Most methods take the session, and the per-user methods also
 * take the Integer ID of the peer the event is about, so one listener can serve several sessions
 * and peers.
 */
package com.quickblox.videochat.webrtcnew.callbacks;

import com.quickblox.videochat.webrtcnew.QBRTCSession;
import com.quickblox.videochat.webrtcnew.view.QBRTCVideoTrack;

import java.util.Map;

public interface QBRTCChatCallback {

    public void onReceiveNewCallWithSession(QBRTCSession session);

    public void onReceiveDialingWithSession(QBRTCSession session);

    public void onUserNotAnswer(QBRTCSession session, Integer userID);

    public void onBeginConnectToUser(QBRTCSession session, Integer userID);

    public void onCallRejectByUser(QBRTCSession session, Integer userID, Map<String, String> userInfo);

    public void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack);

    public void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack, Integer userID);

    public void onSessionEnd(QBRTCSession session);

    public void onConnectedToUser(QBRTCSession session, Integer userID);

    public void onUserDisconnected(QBRTCSession session, Integer userID);

    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userID);
}
