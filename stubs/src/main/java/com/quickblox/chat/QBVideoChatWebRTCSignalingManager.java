/*
 * Stand-in for the maker's chat SDK manager of WebRTC signaling: one signaling per opponent; each
 * incoming chat message with the "extraParams" extension goes to the signaling of its sender.
 */
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingListener;
import com.quickblox.chat.model.QBChatMessageExtension;
import com.quickblox.chat.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public class QBVideoChatWebRTCSignalingManager {

    private final Map<Integer, QBWebRTCSignaling> signalings = new ConcurrentHashMap<Integer, QBWebRTCSignaling>();
    private volatile ChatConnectionStandIn connection;

    void attach(ChatConnectionStandIn connection) {
        this.connection = connection;
        connection.addAsyncStanzaListener(packet -> {
            QBWebRTCSignaling signaling = signalings.get(Utils.parseUserId(packet.getFrom()));
            if (signaling != null) {
                signaling.deliver((Message) packet);
            }
        }, packet -> packet instanceof Message
                && packet.getExtension(QBChatMessageExtension.ELEMENT_NAME, QBChatMessageExtension.NAMESPACE) != null);
    }

    /**
     * Replaces any signaling that this opponent had; the listener, when given, hears its messages.
     */
    public QBWebRTCSignaling createSignaling(int participantId, QBVideoChatSignalingListener listener) {
        QBWebRTCSignaling signaling = new QBWebRTCSignaling(participantId, this);
        signaling.addMessageListener(listener);
        signalings.put(participantId, signaling);
        return signaling;
    }

    void remove(int participantId, QBWebRTCSignaling signaling) {
        signalings.remove(participantId, signaling);
    }

    void send(Message message) throws SmackException.NotConnectedException {
        ChatConnectionStandIn current = connection;
        if (current == null) {
            throw new SmackException.NotConnectedException();
        }
        current.sendStanza(message);
    }
}
