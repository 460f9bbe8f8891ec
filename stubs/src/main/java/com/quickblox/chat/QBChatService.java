/*
 * Stand-in for the maker's chat service (the SDK can't be had): the called members only.
 * getInstance() is this device; another instance, logged in as another user, plays another device
 * on the same in-process chat server.
 */
package com.quickblox.chat;

import com.quickblox.users.model.QBUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionListener;

public class QBChatService {

    private static QBChatService instance;

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final QBVideoChatSignalingManager videoChatSignalingManager = new QBVideoChatSignalingManager();
    private final QBVideoChatWebRTCSignalingManager webRTCSignalingManager = new QBVideoChatWebRTCSignalingManager();
    private volatile ChatConnectionStandIn connection;
    private volatile QBUser user;

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /**
     * Connects as the given user; the connection listeners hear connected and authenticated.
     */
    public synchronized void login(QBUser user) {
        if (connection != null) {
            return;
        }
        this.user = user;
        connection = new ChatConnectionStandIn(user.getId());
        connection.connect();
        videoChatSignalingManager.attach(connection);
        webRTCSignalingManager.attach(connection);
        for (ConnectionListener listener : connectionListeners) {
            listener.connected(connection);
            listener.authenticated(connection, false);
        }
    }

    /**
     * Closes the connection; the connection listeners hear connectionClosed.
     */
    public synchronized void logout() {
        if (connection == null) {
            return;
        }
        connection.disconnect();
        connection = null;
        for (ConnectionListener listener : connectionListeners) {
            listener.connectionClosed();
        }
    }

    public boolean isLoggedIn() {
        return connection != null;
    }

    public QBUser getUser() {
        return user;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public QBVideoChatSignalingManager getVideoChatSignalingManager() {
        return videoChatSignalingManager;
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return webRTCSignalingManager;
    }
}
