/*
 * Stand-in for the Smack 4.1 fork's Message, whose Type carries the video-chat signaling types.
 */
package org.jivesoftware.smack.packet;

public class Message extends Stanza {

    public enum Type {
        normal,
        chat,
        groupchat,
        headline,
        error,
        qbvideochat_call,
        qbvideochat_acceptCall,
        qbvideochat_rejectCall,
        qbvideochat_cancelCall,
        qbvideochat_stopCall,
        qbvideochat_sendPublicAddress,
        qbvideochat_sendTURNRelayAddress,
        qbvideochat_p2pIsNotPossible
    }

    private Type type = Type.normal;
    private String body;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type == null ? Type.normal : type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public CharSequence toXML() {
        // Writes only to, from, type, body and extensions, with the body unescaped; Smack's
        // Message also writes the id, subject and thread, and escapes the body.
        StringBuilder xml = new StringBuilder("<message");
        if (getTo() != null) {
            xml.append(" to=\"").append(getTo()).append('"');
        }
        if (getFrom() != null) {
            xml.append(" from=\"").append(getFrom()).append('"');
        }
        xml.append(" type=\"").append(type).append("\">");
        if (body != null) {
            xml.append("<body>").append(body).append("</body>");
        }
        for (ExtensionElement extension : getExtensions()) {
            xml.append(extension.toXML());
        }
        return xml.append("</message>");
    }
}
