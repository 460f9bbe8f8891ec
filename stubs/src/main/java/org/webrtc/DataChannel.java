/*
 * Stand-in for the native WebRTC engine's DataChannel. The stand-in never opens one; the class is
 * here for the Observer callback that would announce it.
 */
package org.webrtc;

public class DataChannel {

    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    /**
     * The label is held in Java here, unlike WebRTC, which reads it from the native channel.
     */
    public String label() {
        return label;
    }
}
