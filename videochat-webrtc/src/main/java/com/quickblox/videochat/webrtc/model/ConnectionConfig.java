/*
 * Holds the addressing data of one call: the session id string and the users on each end.
 */
package com.quickblox.videochat.webrtc.model;

import com.quickblox.users.model.QBUser;

/*
 * Additional object for calling config
 * */
public class ConnectionConfig {
    private String connectionSession;
    private QBUser toUser;
    private QBUser fromUser;

    /**
     * Only the recipient and the session id are set here; fromUser stays null until setFromUser is
     * called.
     */
    public ConnectionConfig(QBUser toUser, String sessionId) {
        this.toUser = toUser;
        connectionSession = sessionId;
    }

    public String getConnectionSession() {
        return connectionSession;
    }

    public void setConnectionSession(String connectionSession) {
        this.connectionSession = connectionSession;
    }

    public QBUser getToUser() {
        return toUser;
    }

    public void setToUser(QBUser participant) {
        this.toUser = participant;
    }

    public QBUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(QBUser fromUser) {
        this.fromUser = fromUser;
    }


}
