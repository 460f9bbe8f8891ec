/*
 * Passes chat connection shutdowns on to call signaling listeners. init stores the signaling
 * manager and registers this object with the chat service's connection listeners. From then on,
 * each normal or error close of the chat connection is reported to every listener that the
 * subclass returns. Subclasses supply that listener list and the send methods of
 * QBSignalingChannel.
 */
package com.quickblox.videochat.webrtc.signaling;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBVideoChatWebRTCSignalingManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.videochat.webrtc.listener.QBVideoChatWebRTCSignalingListener;

import java.util.List;

import org.jivesoftware.smack.AbstractConnectionListener;

public abstract class AbsSignalingChannel extends AbstractConnectionListener implements QBSignalingChannel {

    protected QBWebRTCSignaling signaling;
    /**
     * Set only by init.
     */
    protected QBVideoChatWebRTCSignalingManager signalingManager;

    /**
     * May return null or an empty list, and both close handlers then notify no one.
     */
    public abstract List<QBVideoChatWebRTCSignalingListener> getSignalingListeners();

    @Override
    public void connectionClosed() {

        List<QBVideoChatWebRTCSignalingListener> signalingListeners = getSignalingListeners();
        if (signalingListeners != null && !signalingListeners.isEmpty()) {
            for (QBVideoChatWebRTCSignalingListener signalingListener : signalingListeners) {
                // A normal close has no reason, so listeners get an empty string.
                signalingListener.onClosed("");
            }
        }

    }

    @Override
    public void connectionClosedOnError(Exception e) {

        List<QBVideoChatWebRTCSignalingListener> signalingListeners = getSignalingListeners();
        if (signalingListeners != null && !signalingListeners.isEmpty()) {
            for (QBVideoChatWebRTCSignalingListener signalingListener : signalingListeners) {
                // A null localized message becomes an empty string, so listeners never receive a
                // null reason. The exception itself is assumed to be non-null.
                signalingListener.onClosed(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
            }
        }

    }

    protected void init(QBVideoChatWebRTCSignalingManager signalingManager) {
        this.signalingManager = signalingManager;
        // Until this runs, closes of the chat connection reach no listener.
        QBChatService.getInstance().addConnectionListener(this);
    }

}
