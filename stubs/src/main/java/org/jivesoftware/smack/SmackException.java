/*
 * Stand-in for the Smack 4.1 fork's SmackException and its NotConnectedException.
 */
package org.jivesoftware.smack;

public class SmackException extends Exception {

    public SmackException(String message) {
        super(message);
    }

    public static class NotConnectedException extends SmackException {

        public NotConnectedException() {
            super("Client is not, or no longer, connected");
        }
    }
}
