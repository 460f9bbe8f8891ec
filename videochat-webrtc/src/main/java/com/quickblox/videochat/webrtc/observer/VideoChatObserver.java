/*
 * Receives PeerConnection events for a QBVideoChat and hands the ones it acts on to that object on
 * the UI thread. New local ICE candidates go to addNewCandidate, and an added remote stream goes
 * to setRemoteStream. Signaling, ICE connection, ICE gathering and renegotiation changes are
 * ignored. A removed stream has its first video track disposed.
 */
package com.quickblox.videochat.webrtc.observer;

import com.quickblox.core.helper.Lo;
import com.quickblox.videochat.webrtc.QBVideoChat;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class VideoChatObserver implements PeerConnection.Observer {
    /**
     * The chat that every forwarded event is delivered to; it is set once at construction.
     */
    private QBVideoChat videoChat;

    public VideoChatObserver(QBVideoChat videoChat) {
        this.videoChat = videoChat;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        logMessage("onReceiveIceCandidatesFromUser");
        // The candidate is handed over inside runOnUiThread rather than in this callback, so
        // QBVideoChat handles it on the UI thread.
        videoChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoChat.addNewCandidate(candidate);
            }
        });

    }

    private void logMessage(String msg) {
        Lo.g(msg);
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        logMessage("onAddStream remote");
        // The remote stream takes the same path: setRemoteStream runs on the UI thread, after this
        // callback returns if it was called from another thread.
        videoChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoChat.setRemoteStream(mediaStream);
            }
        });
    }


    private void showAbortMessage(boolean showAbort, String message) {
        if (!showAbort) {
            Lo.g(message);
        }
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onRemoveStream(final MediaStream mediaStream) {
        logMessage("onRemoveStream");
        videoChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first video track is disposed. A stream with no video tracks, such as
                // an audio-only one, has nothing to dispose.
                if (!mediaStream.videoTracks.isEmpty()) {
                    mediaStream.videoTracks.get(0).dispose();
                }
            }
        });
    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
        videoChat.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any incoming data channel goes unused. It is only logged, on the UI thread rather
                // than inside the WebRTC callback.
                logMessage(
                        "Qn Chat doesn't use data channels, but got: " + dataChannel.label() + " anyway!");
            }
        });
    }
}
