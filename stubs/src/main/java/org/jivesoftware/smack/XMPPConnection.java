/*
 * Stand-in for the Smack 4.1 fork's XMPPConnection: the members that the library calls.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public interface XMPPConnection {

    /**
     * The listener hears each incoming stanza that the filter accepts, on the connection's
     * delivery thread.
     */
    void addAsyncStanzaListener(StanzaListener listener, StanzaFilter filter);

    boolean removeAsyncStanzaListener(StanzaListener listener);

    void sendStanza(Stanza stanza) throws SmackException.NotConnectedException;

    boolean isConnected();
}
