/*
 * Drives the answering side of SDP negotiation. The remote offer is applied first. Its set-success
 * creates an answer on the UI thread. The answer's create-success rewrites that answer and sets it
 * as the local description, with this same object as observer. That second set-success finds a
 * local description already present and stops, so each step runs once.
 */
package com.quickblox.videochat.webrtc.observer;

import android.app.Activity;

import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerResponderObserver extends PeerOpponentObserver {
    private final CallConfig callConfig;
    private AtomicBoolean settedManual = new AtomicBoolean(false);

    public PeerResponderObserver(PeerConnection peerConnection, Activity activity, MediaConstraints mediaConstraints, QBSignalingChannel signalingChannel, CallConfig callConfig) {
        super(activity, mediaConstraints, signalingChannel, callConfig);
        this.callConfig = callConfig;
        setPeerConnection(peerConnection);
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                settedManual.set(true);
                SessionDescription parsedSessionDescription = generateLocalDescription(sessionDescription);
                peerConnection.setLocalDescription(PeerResponderObserver.this, parsedSessionDescription);
                // The handler receives the description as created, not the rewritten copy that was
                // set locally.
                PeerResponderObserver.super.onCreateSuccess(sessionDescription);
            }
        });
    }

    @Override
    public void setRemoteDescription(SessionDescription sd) {
        settedManual.set(false);
        // A remote description that is already present is kept, so a repeated offer is ignored and
        // no new answer is made.
        if (peerConnection.getRemoteDescription() == null) {
            peerConnection.setRemoteDescription(this, sd);
        }

    }

    @Override
    public void onSetSuccess() {
        super.onSetSuccess();

        if (peerConnection.getLocalDescription() != null) {
            return;
        }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peerConnection.createAnswer(PeerResponderObserver.this, mediaConstraints);
                }
            });

    }
}
