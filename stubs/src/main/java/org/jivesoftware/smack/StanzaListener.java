/*
 * Stand-in for the Smack 4.1 fork's StanzaListener.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Stanza;

public interface StanzaListener {

    /**
     * This stub declares no checked exception, unlike Smack 4.1, whose processPacket declares
     * NotConnectedException.
     */
    void processPacket(Stanza packet);
}
