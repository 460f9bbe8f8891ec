/*
 * Stand-in for the Smack 4.1 fork's ExtensionElement (the fork can't be had): the called surface
 * only.
 */
package org.jivesoftware.smack.packet;

public interface ExtensionElement {

    String getElementName();

    String getNamespace();

    CharSequence toXML();
}
