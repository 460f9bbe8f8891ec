/*
 * Declares the listener methods through which a QBRTCSession's events are reported: new sessions,
 * per-user answers, rejections, hang-ups, connection states, local and remote video tracks, and
 * session closing. Each method is passed the session it concerns, so one implementation can serve
 * several sessions.
 */
package com.quickblox.videochat.webrtcnew.callbacks;

import com.quickblox.videochat.webrtcnew.QBRTCSession;
import com.quickblox.videochat.webrtcnew.view.QBRTCVideoTrack;

import java.util.Map;

public interface QBRTCClientCallback {

  void onReceiveNewSession(QBRTCSession session);

  void onUserNotAnswer(QBRTCSession session, Integer userID);

  /**
   * The map carries string key-value data that arrives with the rejection.
   */
  void onCallRejectByUser(QBRTCSession session, Integer userID, Map<String, String> userInfo);

  void onReceiveHangUpFromUser(QBRTCSession session, Integer userID);

  void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack);

  /**
   * The userID names the peer whose track arrived; the local-track method takes no user.
   */
  void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack, Integer userID);

  void onConnectionClosedForUser(QBRTCSession session, Integer userID);

  void onStartConnectToUser(QBRTCSession session, Integer userID);

  void onConnectedToUser(QBRTCSession session, Integer userID);

  void onDisconnectedFromUser(QBRTCSession session, Integer userID);

  void onDisconnectedTimeoutFromUser(QBRTCSession session, Integer userId);

  void onConnectionFaildWithUser(QBRTCSession session, Integer userID);

  void onSessionClosed(QBRTCSession session);

  void onSessionStartClose(QBRTCSession session);
}
