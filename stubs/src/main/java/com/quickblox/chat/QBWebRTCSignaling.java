/*
 * Stand-in for the maker's chat SDK per-opponent WebRTC signaling: sends chat messages that carry
 * their properties in the "extraParams" extension to one opponent, and hands that opponent's
 * signaling messages to its listeners.
 */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBChatMessageExtension;
import com.quickblox.chat.utils.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class QBWebRTCSignaling implements QBSignaling {

    private final int participantId;
    private final QBVideoChatWebRTCSignalingManager manager;
    private final Set<QBVideoChatSignalingListener> listeners = new CopyOnWriteArraySet<QBVideoChatSignalingListener>();
    private volatile boolean closed;

    QBWebRTCSignaling(int participantId, QBVideoChatWebRTCSignalingManager manager) {
        this.participantId = participantId;
        this.manager = manager;
    }

    public void addMessageListener(QBVideoChatSignalingListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void sendMessage(QBChatMessage chatMessage) throws XMPPException, SmackException.NotConnectedException {
        if (closed) {
            throw new SmackException.NotConnectedException();
        }
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(Utils.getJid(participantId));
        message.addExtension(new QBChatMessageExtension(chatMessage.getProperties()));
        manager.send(message);
    }

    public void close() {
        closed = true;
        manager.remove(participantId, this);
    }

    void deliver(Message message) {
        for (QBVideoChatSignalingListener listener : listeners) {
            listener.processSignalMessage(this, message);
        }
    }
}
