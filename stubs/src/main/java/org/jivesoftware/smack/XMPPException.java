/*
 * Stand-in for the Smack 4.1 fork's XMPPException.
 */
package org.jivesoftware.smack;

/**
 * This stub is concrete, unlike Smack, where XMPPException is abstract and is thrown through its
 * subclasses.
 */
public class XMPPException extends Exception {

    public XMPPException(String message) {
        super(message);
    }
}
