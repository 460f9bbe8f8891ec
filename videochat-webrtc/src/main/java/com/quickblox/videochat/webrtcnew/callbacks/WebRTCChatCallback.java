/*
 * Lists the call events an application receives: an incoming request with its session id, type and
 * custom parameters; a user not answering, accepting, rejecting or stopping a call; and a call
 * starting with a user.
 */
package com.quickblox.videochat.webrtcnew.callbacks;

import com.quickblox.videochat.webrtcnew.utils.QBConferenceType;

import java.util.Map;

public interface WebRTCChatCallback{

    void receiveCallRequestFromUser(Integer userID, String sessionID, QBConferenceType conferenceType, Map<String, Object> customParameters);
    void callUserNotAnswer(Integer userID);
    void callAcceptByUser(Integer userID, Map<String, Object> customParameters);
    void callRejectByUser(Integer userID, Map<String, Object> customParameters);
    void callStopByUser(Integer userID, String sessionID, Map<String, Object> customParameters);

    void callStartWithUser(Integer userID, String sessionID);
}
