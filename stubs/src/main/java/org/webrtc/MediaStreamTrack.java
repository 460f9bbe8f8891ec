/*
 * Stand-in for the native WebRTC engine's MediaStreamTrack: a named track that carries no media.
 */
package org.webrtc;

public class MediaStreamTrack {

    private final String id;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Only sets a flag in this stub; WebRTC also frees the native track.
     */
    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }
}
