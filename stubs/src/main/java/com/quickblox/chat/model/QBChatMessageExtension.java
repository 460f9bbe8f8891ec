/*
 * Stand-in for the maker's chat SDK message extension: the message's properties, carried in the
 * "extraParams" element of namespace "jabber:client".
 */
package com.quickblox.chat.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;

public class QBChatMessageExtension implements PacketExtension {

    public static final String ELEMENT_NAME = "extraParams";
    public static final String NAMESPACE = "jabber:client";

    private final Map<String, String> properties;

    public QBChatMessageExtension(Map<String, String> properties) {
        this.properties = new LinkedHashMap<String, String>(properties);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder xml = new StringBuilder("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\">");
        for (Map.Entry<String, String> property : properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>')
                    .append(escape(property.getValue()))
                    .append("</").append(property.getKey()).append('>');
        }
        return xml.append("</" + ELEMENT_NAME + ">");
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
