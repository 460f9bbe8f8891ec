/*
 * Stand-in for the maker's chat server, which can't be had: an in-process server that routes each
 * stanza by its "to" address to the logged-in connection of that user. A stanza for a user who is
 * not logged in is dropped.
 */
package com.quickblox.chat;

import com.quickblox.chat.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Stanza;

final class ChatServerStandIn {

    private static final Map<Integer, ChatConnectionStandIn> CONNECTIONS =
            new ConcurrentHashMap<Integer, ChatConnectionStandIn>();

    private ChatServerStandIn() {
    }

    static void register(int userId, ChatConnectionStandIn connection) {
        CONNECTIONS.put(userId, connection);
    }

    static void unregister(int userId, ChatConnectionStandIn connection) {
        CONNECTIONS.remove(userId, connection);
    }

    static void route(Stanza stanza) {
        ChatConnectionStandIn receiver = CONNECTIONS.get(Utils.parseUserId(stanza.getTo()));
        if (receiver != null) {
            receiver.deliver(stanza);
        }
    }
}
