/*
 * Stand-in for the native WebRTC engine's VideoRendererGui. No GL view is handed to the stand-in,
 * so it has no EGL context to share.
 */
package org.webrtc;

import javax.microedition.khronos.egl.EGLContext;

public class VideoRendererGui {

    public static EGLContext getEGLContext() {
        return null;
    }
}
