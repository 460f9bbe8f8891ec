/*
 * Stand-in for the Smack 4.1 fork's PacketExtension, the older name of ExtensionElement.
 */
package org.jivesoftware.smack.packet;

public interface PacketExtension extends ExtensionElement {
}
