/*
 * Stand-in for the Smack 4.1 fork's AbstractConnectionListener: a ConnectionListener that does
 * nothing until overridden.
 */
package org.jivesoftware.smack;

public class AbstractConnectionListener implements ConnectionListener {

    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
    }
}
