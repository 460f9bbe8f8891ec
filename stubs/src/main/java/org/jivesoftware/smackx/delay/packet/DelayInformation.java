/*
 * Stand-in for the Smack 4.1 fork's DelayInformation (XEP-0203): marks a stanza delivered late.
 */
package org.jivesoftware.smackx.delay.packet;

import org.jivesoftware.smack.packet.ExtensionElement;

public class DelayInformation implements ExtensionElement {

    @Override
    public String getElementName() {
        // Smack's XEP-0203 DelayInformation uses element delay in namespace urn:xmpp:delay
        // instead.
        return "x";
    }

    @Override
    public String getNamespace() {
        return "jabber:x:delay";
    }

    @Override
    public CharSequence toXML() {
        return "<x xmlns=\"jabber:x:delay\"/>";
    }
}
