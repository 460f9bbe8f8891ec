/*
 * Base SdpObserver for one peer connection in a call: it turns the four WebRTC SDP callbacks into
 * two calls on a SessionStatusHandler, each tagged with whether a description was being set or
 * created. The activity, media constraints, signaling channel and config come in at construction.
 * The PeerConnection and the handler come later through setters and must be in place before the
 * callbacks that use them run. Subclasses supply setRemoteDescription and may override the
 * callbacks, calling back into these so the handler stays informed.
 */
package com.quickblox.videochat.webrtc.observer;

import android.app.Activity;

import com.quickblox.core.helper.Lo;
import com.quickblox.videochat.webrtc.model.ConnectionConfig;
import com.quickblox.videochat.webrtc.signaling.QBSignalingChannel;
import com.quickblox.videochat.webrtc.utils.ISessionDescriptionParser;
import com.quickblox.videochat.webrtc.utils.SessionDescrpitionBuilder;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class PeerOpponentObserver implements SdpObserver {
    protected ConnectionConfig connectionConfig;
    protected PeerConnection peerConnection;
    protected QBSignalingChannel signalingChannel;
    protected MediaConstraints mediaConstraints;
    protected Activity activity;
    protected SessionStatusHandler sessionStatusHandler;

    /**
     * Tells the handler which step an outcome belongs to: applying a description or creating one.
     */
    public enum OPERATION {
        ON_SET_DESCRIPTION,
        ON_CREATE_DESCRIPTION
    }

    public PeerOpponentObserver(Activity activity, MediaConstraints mediaConstraints, QBSignalingChannel signalingChannel, ConnectionConfig connectionConfig) {
        this.activity = activity;
        this.mediaConstraints = mediaConstraints;
        this.signalingChannel = signalingChannel;
        this.connectionConfig = connectionConfig;
    }

    public void setSessionStatusHandler(SessionStatusHandler handler) {
        this.sessionStatusHandler = handler;
    }

    /**
     * Runs the local SDP text through SessionDescrpitionBuilder with the ISAC_16000 audio codec
     * choice and wraps the result in a new description of the same type; the given description is
     * left as it is.
     */
    public SessionDescription generateLocalDescription(SessionDescription localDescription) {
        SessionDescrpitionBuilder sessionDescrpitionBuilder = new SessionDescrpitionBuilder();
        String parsedDescription = sessionDescrpitionBuilder.parse(localDescription.description, ISessionDescriptionParser.AUDIO_CODEC.ISAC_16000);
        return new SessionDescription(localDescription.type, parsedDescription);
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public abstract void setRemoteDescription(SessionDescription sd);

    @Override
    public void onSetFailure(String error) {
        Lo.g("onSetFailure" + error);
        notifyHandler(OPERATION.ON_SET_DESCRIPTION, error, null, true);
    }

    @Override
    public void onSetSuccess() {
        Lo.g("onSetSuccess");
        // Success reports an empty message and, since setting yields no description, a null one.
        notifyHandler(OPERATION.ON_SET_DESCRIPTION, "", null, false);
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Lo.g("onCreateSuccess");
        notifyHandler(OPERATION.ON_CREATE_DESCRIPTION, "", sessionDescription, false);
    }

    @Override
    public void onCreateFailure(String error) {
        Lo.g("onCreateFailure" + error);
        notifyHandler(OPERATION.ON_CREATE_DESCRIPTION, error, null, true);
    }

    /**
     * With no handler set, outcomes are logged by the callbacks above and otherwise dropped.
     * Errors carry only the message; successes also carry the description, which is null for set
     * operations.
     */
    protected void notifyHandler(OPERATION operation, String msg, SessionDescription sessionDescription, boolean isError) {
        if (sessionStatusHandler != null) {
            if (isError) {
                sessionStatusHandler.onOperationErrorStatus(operation, msg);
            } else {
                sessionStatusHandler.onOperationSuccessStatus(operation, msg, sessionDescription);
            }
        }
    }

    public interface SessionStatusHandler {
        void onOperationSuccessStatus(OPERATION operation, String msg, SessionDescription sessionDescription);

        void onOperationErrorStatus(OPERATION operation, String msg);
    }
}
