/*
 * Connects one WebRTC video track to a QBVideoStreamView, tagging each frame with the endpoint
 * given at construction.
 */
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

/**
 * Renderer callbacks of one video track: hands each frame to the view as that endpoint's picture.
 */
public class VideoCallBacks implements VideoRenderer.Callbacks {
    private final QBVideoStreamView view;
    private final QBVideoStreamView.Endpoint endpoint;

    public VideoCallBacks(QBVideoStreamView view, QBVideoStreamView.Endpoint endpoint) {
        this.view = view;
        this.endpoint = endpoint;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        // The frame need not outlive this call, since queueFrame keeps its own copy or drops it.
        view.queueFrame(endpoint, frame);
    }
}
