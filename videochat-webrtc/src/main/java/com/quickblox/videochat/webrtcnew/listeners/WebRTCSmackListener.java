/*
 * Listens to the chat connection and routes video-chat signaling messages to registered listeners.
 * The constructor registers this object with the chat service. Each time a connection opens,
 * connected installs an asynchronous stanza listener behind a filter that admits only the
 * signaling message types. Each matching message goes through deliverSignal to every listener in
 * the set. addSignalingListener and removeSignalingListener change that set, which the delivery
 * threads read.
 */
package com.quickblox.videochat.webrtcnew.listeners;

import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBVideoChatWebRTCSignalingManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.chat.utils.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class WebRTCSmackListener extends AbstractConnectionListener {
    private static final String TAG = "WebRTC smack signaling";
    protected QBVideoChatWebRTCSignalingManager signalingManager;
    protected QBWebRTCSignaling signaling;
    /**
     * A copy-on-write set means listeners can be added or removed while delivery iterates on
     * another thread. Each iteration sees the set as it stood when it began.
     */
    private Set<QBVideoChatSignalingListener> listeners = new CopyOnWriteArraySet<QBVideoChatSignalingListener>();
    /**
     * Kept so that the next connected call can remove the previous listener before adding a new
     * one.
     */
    private StanzaListener stanzaListener;

    /**
     * Calls QBChatService.getInstance twice, once here for the signaling manager and once in init
     * to register itself as a connection listener.
     */
    public WebRTCSmackListener() {
        init(QBChatService.getInstance().getVideoChatWebRTCSignalingManager());
    }

    @Override
    public void connectionClosed() {
        Log.d(TAG, "connected");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.d(TAG, "connected");

    }

    @Override
    public void connected(final XMPPConnection connection) {
        // The superclass runs first, then this subclass adds its own stanza handling.
        super.connected(connection);

        // Accepts only Message stanzas whose type is one of the eight video-chat types listed.
        // Presence, IQ and any other message type are rejected.
        StanzaFilter myFilter = new StanzaFilter() {
            @Override
            public boolean accept(Stanza packet) {

                if (packet instanceof Message) {

                    final Message.Type type = ((Message) packet).getType();
                    if (type == Message.Type.qbvideochat_call
                            || type == Message.Type.qbvideochat_rejectCall
                            || type == Message.Type.qbvideochat_acceptCall
                            || type == Message.Type.qbvideochat_cancelCall
                            || type == Message.Type.qbvideochat_sendPublicAddress
                            || type == Message.Type.qbvideochat_stopCall
                            || type == Message.Type.qbvideochat_sendTURNRelayAddress
                            || type == Message.Type.qbvideochat_p2pIsNotPossible) {
                        return true;
                    }
                }
                return false;
            }
        };

        // The async listener runs on Smack's executor, not the UI thread. The cast below holds
        // because the filter passes only Message stanzas. When the connection comes back, the
        // listener added before is replaced, so each message is delivered once.
        if (stanzaListener != null) {
            connection.removeAsyncStanzaListener(stanzaListener);
        }
        stanzaListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                Message signalMessage = (Message) packet;
                deliverSignal(signalMessage);
            }
        };
        connection.addAsyncStanzaListener(stanzaListener, myFilter);

        Log.d(TAG, "connected");
    }

    /**
     * Delivers a signal message from chat to the registered listeners.
     */
    private void deliverSignal(final Message signalingMessage) {
        //userId of sender
        Utils.parseUserId(signalingMessage.getFrom());
        // Every listener receives the same Message object with a null QBSignaling argument, so
        // implementations cannot use that argument.
        for (QBVideoChatSignalingListener listener : listeners) {
            listener.processSignalMessage(null, signalingMessage);
        }
    }

    /**
     * A null listener is ignored, and adding one already present leaves the set unchanged.
     */
    public void addSignalingListener(final QBVideoChatSignalingListener signalingListener) {
        if (signalingListener == null) {
            return;
        }
        listeners.add(signalingListener);
    }

    /**
     * Removing a listener that is not in the set does nothing.
     */
    public void removeSignalingListener(final QBVideoChatSignalingListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void authenticated(final XMPPConnection connection, final boolean resumed) {
        super.authenticated(connection, resumed);
        Log.d(TAG, "authenticated");
    }

    /**
     * Keeps the manager and registers this object, so connected and authenticated run on
     * connection events that follow.
     */
    private void init(final QBVideoChatWebRTCSignalingManager videoChatWebRTCSignalingManager) {
        signalingManager = videoChatWebRTCSignalingManager;
        QBChatService.getInstance().addConnectionListener(this);
    }
}
