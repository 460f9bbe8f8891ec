/*
 * Runs the calling side of the SDP exchange. initiate asks the peer connection for an offer with
 * this object as observer, so the result comes back to onCreateSuccess. That callback moves to the
 * UI thread, sets the codec-rewritten offer as the local description, then passes the description
 * as created to the parent's handling. The callee's answer comes in later through
 * setRemoteDescription. The peer connection has to be set before initiate or setRemoteDescription
 * is called.
 */
package com.quickblox.videochat.webrtc.observer;

import android.app.Activity;

import com.quickblox.videochat.webrtc.model.CallConfig;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Calling side: creates an offer and applies it; the remote answer is applied later.
 */
public class PeerInitiatorObserver extends PeerOpponentObserver {
    public PeerInitiatorObserver(Activity activity, PeerConnection peerConnection, MediaConstraints mediaConstraints, QBSignalingChannel signalingChannel, CallConfig callConfig) {
        super(activity, mediaConstraints, signalingChannel, callConfig);
        // The parent's constructor takes no peer connection, so it is handed over here before any
        // method can use it.
        setPeerConnection(peerConnection);
    }

    /**
     * Starts the offer; set the session status handler first, or the created offer is not heard.
     */
    public void initiate() {
        // This object is the observer of the create call, so the new offer arrives at
        // onCreateSuccess below.
        peerConnection.createOffer(this, mediaConstraints);
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        // As on the answering side, the local description gets the codec-rewritten SDP, and the
        // handler receives the description as created.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // generateLocalDescription belongs to the parent; the rewritten copy is used only
                // for the local side.
                SessionDescription parsedSessionDescription = generateLocalDescription(sessionDescription);
                peerConnection.setLocalDescription(PeerInitiatorObserver.this, parsedSessionDescription);
                // Called after setLocalDescription, so the local description is already applied by
                // the time the handler sees the offer; from inside the Runnable the outer class's
                // parent method needs the qualified super.
                PeerInitiatorObserver.super.onCreateSuccess(sessionDescription);
            }
        });
    }

    @Override
    public void setRemoteDescription(SessionDescription sd) {
        // This object observes the call again, so success or failure of applying the answer
        // reaches the same callbacks as the offer.
        peerConnection.setRemoteDescription(this, sd);
    }
}
