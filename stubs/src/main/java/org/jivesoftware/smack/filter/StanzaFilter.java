/*
 * Stand-in for the Smack 4.1 fork's StanzaFilter.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Stanza;

public interface StanzaFilter {

    boolean accept(Stanza stanza);
}
