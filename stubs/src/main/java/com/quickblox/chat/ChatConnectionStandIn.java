/*
 * Stand-in for the maker's chat connection: one logged-in user's connection to the in-process
 * chat server. The server sets "from" on what it sends, and each incoming stanza reaches the
 * listeners on this connection's own delivery thread.
 */
package com.quickblox.chat;

import com.quickblox.chat.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

final class ChatConnectionStandIn implements XMPPConnection {

    private final int userId;
    private final Map<StanzaListener, StanzaFilter> listeners = new ConcurrentHashMap<StanzaListener, StanzaFilter>();
    private final ExecutorService deliveryThread;
    private volatile boolean connected;

    ChatConnectionStandIn(final int userId) {
        this.userId = userId;
        deliveryThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "chat-delivery-" + userId);
            thread.setDaemon(true);
            return thread;
        });
    }

    void connect() {
        connected = true;
        ChatServerStandIn.register(userId, this);
    }

    void disconnect() {
        connected = false;
        ChatServerStandIn.unregister(userId, this);
        deliveryThread.shutdown();
    }

    void deliver(final Stanza stanza) {
        if (!connected) {
            return;
        }
        try {
            // Every stanza goes through this one daemon thread, so listeners run one at a time and
            // in arrival order; Smack instead hands each async listener call to a thread pool and
            // promises no order.
            deliveryThread.execute(() -> deliverNow(stanza));
        } catch (RejectedExecutionException e) {
            // logged out meanwhile
        }
    }

    private void deliverNow(Stanza stanza) {
        for (Map.Entry<StanzaListener, StanzaFilter> entry : listeners.entrySet()) {
            if (entry.getValue() == null || entry.getValue().accept(stanza)) {
                try {
                    entry.getKey().processPacket(stanza);
                } catch (RuntimeException e) {
                    // A failing listener must not stop delivery to the others.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void addAsyncStanzaListener(StanzaListener listener, StanzaFilter filter) {
        listeners.put(listener, filter);
    }

    @Override
    public boolean removeAsyncStanzaListener(StanzaListener listener) {
        return listeners.remove(listener) != null;
    }

    @Override
    public void sendStanza(Stanza stanza) throws SmackException.NotConnectedException {
        if (!connected) {
            throw new SmackException.NotConnectedException();
        }
        stanza.setFrom(Utils.getJid(userId) + "/android");
        ChatServerStandIn.route(stanza);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
