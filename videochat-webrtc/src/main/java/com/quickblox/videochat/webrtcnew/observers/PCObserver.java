/*
 * Receives PeerConnection state and event callbacks and only writes a debug log line for each. No
 * argument is inspected, stored or forwarded, so the class holds no state and needs no particular
 * call order.
 */
package com.quickblox.videochat.webrtcnew.observers;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class PCObserver implements PeerConnection.Observer {


    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        log("onSignalingChange");
    }


    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        log("onIceConnectionChange");
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        log("onIceGatheringChange");
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // The logged text differs from the callback name, so a log search for this event must use
        // this string.
        log("onReceiveIceCandidatesFromUser");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        log("onAddStream");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        log("onRemoveStream");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        log("onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
        log("onRenegotiationNeeded");
    }


    private void log(String message){
        // Logs at debug level under one fixed tag shared by every callback.
        Log.d("PeerConnectionObserver", message);

    }
}
