/*
 * Stand-in for the native WebRTC engine's VideoRenderer: wraps the callbacks that would receive a
 * track's frames, and the I420 frame they would receive.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {

    /**
     * A frame in I420: planes Y, U and V, each with its row stride in bytes.
     */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
