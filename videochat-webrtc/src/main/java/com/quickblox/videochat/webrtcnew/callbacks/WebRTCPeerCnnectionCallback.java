/*
 * Lists peer connection events: a local session description ready, each ICE candidate found, ICE
 * connecting or disconnecting, and an error message.
 */
package com.quickblox.videochat.webrtcnew.callbacks;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface WebRTCPeerCnnectionCallback {

    void onLocalDescription(SessionDescription sessionDescription);

    void onIceCandidate(IceCandidate iceCandidate);

    void onIceConnected();

    void onIceDisconnected();

    void onPeerConnectionError(String error);
}
