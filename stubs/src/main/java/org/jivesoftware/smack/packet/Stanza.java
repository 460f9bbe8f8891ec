/*
 * Stand-in for the Smack 4.1 fork's Stanza: addressing and extensions of one packet.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Stanza {

    private String to;
    private String from;
    private final List<ExtensionElement> extensions = new ArrayList<ExtensionElement>();

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public synchronized void addExtension(ExtensionElement extension) {
        if (extension != null) {
            extensions.add(extension);
        }
    }

    public synchronized Collection<ExtensionElement> getExtensions() {
        return new ArrayList<ExtensionElement>(extensions);
    }

    /**
     * The first extension with this element name and namespace, or null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends ExtensionElement> E getExtension(String elementName, String namespace) {
        for (ExtensionElement extension : extensions) {
            // In this stub a null namespace throws NullPointerException, unlike Smack, whose
            // getExtension returns null for it.
            if (extension.getElementName().equals(elementName) && namespace.equals(extension.getNamespace())) {
                return (E) extension;
            }
        }
        return null;
    }

    public abstract CharSequence toXML();
}
