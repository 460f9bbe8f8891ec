/*
 * Stand-in for the native WebRTC engine's SdpObserver: hears the outcome of creating and setting a
 * session description, on the engine's signaling thread.
 */
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
