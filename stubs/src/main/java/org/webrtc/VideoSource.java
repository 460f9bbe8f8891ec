/*
 * Stand-in for the native WebRTC engine's VideoSource: a camera source that only remembers whether
 * it is capturing.
 */
package org.webrtc;

public class VideoSource {

    private final VideoCapturer capturer;
    private volatile boolean capturing = true;
    private volatile boolean disposed;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    /**
     * Stops capturing; restart() starts it again.
     */
    public void stop() {
        capturing = false;
    }

    public void restart() {
        if (!disposed) {
            capturing = true;
        }
    }

    public void dispose() {
        capturing = false;
        disposed = true;
    }

    @Override
    public String toString() {
        return "VideoSource[" + capturer + (capturing ? ", capturing]" : ", stopped]");
    }
}
