/*
 * Listener for signaling outcomes: one callback per kind of received call message, each given the
 * ConnectionConfig of its call, plus onError with the failing packet type and onClosed with a
 * reason string.
 */
package com.quickblox.videochat.webrtc.listener;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

public interface QBVideoChatWebRTCSignalingListener {
    public void onError(QBSignalingChannel.PacketType packetType, QBChatException error) ;
    public void onCall(ConnectionConfig conferenceConfig) ;
    public void onClosed (String reason) ;
    public void onAccepted(ConnectionConfig conferenceConfig) ;
    public void onRejected(ConnectionConfig conferenceConfig) ;
    public void onIceCandidate(ConnectionConfig conferenceConfig);
    public void onStop(ConnectionConfig conferenceConfig);
    public void onParametersChanged(ConnectionConfig conferenceConfig);


}
