/*
 * Stand-in for the native WebRTC engine's VideoTrack: keeps its renderers; no frames flow, so they
 * are never called.
 */
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack extends MediaStreamTrack {

    private final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id) {
        super(id);
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    @Override
    public synchronized void dispose() {
        // Renderers are only dropped in this stub; WebRTC also disposes each one.
        renderers.clear();
        super.dispose();
    }
}
