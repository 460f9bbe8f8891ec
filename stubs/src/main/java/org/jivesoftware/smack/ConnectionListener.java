/*
 * Stand-in for the Smack 4.1 fork's ConnectionListener.
 */
package org.jivesoftware.smack;

/**
 * This stub has only these four callbacks; Smack's ConnectionListener also declares
 * reconnectingIn, reconnectionSuccessful and reconnectionFailed.
 */
public interface ConnectionListener {

    void connected(XMPPConnection connection);

    void authenticated(XMPPConnection connection, boolean resumed);

    void connectionClosed();

    void connectionClosedOnError(Exception e);
}
