/*
 * Stand-in for the maker's chat SDK manager of the legacy video-chat signaling: sends signaling
 * messages and hands each incoming message of a video-chat type to the signaling listeners.
 */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public class QBVideoChatSignalingManager {

    private final Set<QBVideoChatSignalingListener> listeners = new CopyOnWriteArraySet<QBVideoChatSignalingListener>();
    private volatile ChatConnectionStandIn connection;

    void attach(ChatConnectionStandIn connection) {
        this.connection = connection;
        connection.addAsyncStanzaListener(packet -> {
            for (QBVideoChatSignalingListener listener : listeners) {
                listener.processSignalMessage(null, (Message) packet);
            }
        }, packet -> packet instanceof Message && ((Message) packet).getType().name().startsWith("qbvideochat_"));
    }

    public void addSignalingListener(QBVideoChatSignalingListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeSignalingListener(QBVideoChatSignalingListener listener) {
        listeners.remove(listener);
    }

    public void sendSignalMessage(Message message) throws SmackException.NotConnectedException {
        ChatConnectionStandIn current = connection;
        if (current == null) {
            throw new SmackException.NotConnectedException();
        }
        current.sendStanza(message);
    }
}
