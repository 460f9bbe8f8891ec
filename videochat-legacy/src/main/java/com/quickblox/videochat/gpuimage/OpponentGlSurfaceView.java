/*
 * Shows an opponent's video frames in an OpenGL ES 2.0 surface that redraws only when asked. Each
 * encoded frame or clear request is handed to the renderer, followed by a redraw request.
 */
package com.quickblox.videochat.gpuimage;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.quickblox.videochat.gpuimage.renderers.OpponentGlSurfaceViewRenderer;

@Deprecated
public class OpponentGlSurfaceView extends GLSurfaceView {

    private OpponentGlSurfaceViewRenderer renderer;

    public OpponentGlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new OpponentGlSurfaceViewRenderer();
        // GLSurfaceView requires the client version to be set before setRenderer, so this call
        // must stay above it.
        setEGLContextClientVersion(2);

        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        requestRender();
    }

    public void loadOpponentImage(byte[] opponentImage){
        renderer.loadTexture(opponentImage);
        requestRender();
    }

    @Override
    public void invalidate() {
        renderer.invalidate();
        requestRender();
    }

}
