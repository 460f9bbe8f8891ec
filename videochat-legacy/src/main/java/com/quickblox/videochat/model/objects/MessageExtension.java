/*
 * Builds one signaling extension's XML by hand: setValue collects key-value pairs, and toXML
 * writes each as a child element, escaping the values and the namespace but writing element and
 * key names as given. RemoteDevice.send fills one named extraParams with an empty namespace, which
 * gives the xmlns="" of the example above.
 */
package com.quickblox.videochat.model.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The extension that carries a signaling message's parameters, one child element per key:
 * {@code <extraParams xmlns=""><sessionID>123</sessionID><callType>1</callType></extraParams>}.
 * VideoChatUtils.getExtraParams, getSessionID and getTransferProtocol read it back.
 */
public class MessageExtension implements PacketExtension {

    private final String elementName;
    private final String namespace;
    /** Keeps the order in which values were set. */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public MessageExtension(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    /**
     * The key becomes an element name, so it must be a valid XML name. A null value removes the
     * key: an empty element would be read back with the previous element's text.
     */
    public void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder();
        // A null namespace is written as xmlns="", the same as an empty one.
        xml.append('<').append(elementName).append(" xmlns=\"")
                .append(escape(namespace == null ? "" : namespace)).append("\">");
        // Insertion order: setting a key again keeps its place, while a key removed with null and
        // set again moves to the end.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            xml.append('<').append(entry.getKey()).append('>')
                    .append(escape(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        xml.append("</").append(elementName).append('>');
        return xml.toString();
    }

    private static String escape(String text) {
        // Covers the five XML special characters, both quotes included, so the text is fit for an
        // attribute or an element; a<b&c becomes a&lt;b&amp;c.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
