/*
 * Draws two I420 video streams on a GLSurfaceView with one shader program. Frames arrive on any
 * thread through queueFrame, are copied, and are kept in the frames map, newest per endpoint;
 * requestRender then wakes the GL thread. onSurfaceCreated builds the program and three plane
 * textures per endpoint; onSurfaceChanged stores the surface size. onDrawFrame clears, draws the
 * remote frame over the whole surface, then the local frame in a smaller viewport on top. The mode
 * and orientations are volatile fields, read at draw time; textureCoordinates turns the picture by
 * changing only its texture corners.
 */
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.VideoRenderer;

/**
 * Shows the opponent's video over the whole view and the local camera in its lower right corner.
 * Frames come through queueFrame, usually from VideoCallBacks, and are drawn as I420 textures on
 * the GL thread, each turned by its endpoint's orientation in degrees.
 */
public class QBVideoStreamView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Keys both the latest-frame map and the texture map, so each endpoint has its own three
     * textures.
     */
    public enum Endpoint {
        LOCAL, REMOTE
    }

    /**
     * ACTIVE shows the local camera. NOT_ACTIVE clears both pictures and drops local frames until
     * the mode is ACTIVE again; remote frames that still come are shown.
     */
    public enum VIDEO_MODE {
        ACTIVE, NOT_ACTIVE
    }

    /**
     * Passes the quad's corner positions through unchanged and hands the texture coordinates on to
     * the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 in_pos;\n" +
            "attribute vec2 in_tc;\n" +
            "varying vec2 interp_tc;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(in_pos, 0.0, 1.0);\n" +
            "  interp_tc = in_tc;\n" +
            "}\n";

    /**
     * Each plane is a one-byte luminance texture read through .r; U and V are centred by
     * subtracting 0.5 before the fixed YUV-to-RGB weights are applied.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 interp_tc;\n" +
            "uniform sampler2D y_tex;\n" +
            "uniform sampler2D u_tex;\n" +
            "uniform sampler2D v_tex;\n" +
            "void main() {\n" +
            "  float y = texture2D(y_tex, interp_tc).r;\n" +
            "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n" +
            "  float v = texture2D(v_tex, interp_tc).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n" +
            "}\n";

    /** Full-view quad as a triangle strip: bottom left, bottom right, top left, top right. */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Written by queueFrame on the caller's thread and read by onDrawFrame on the GL thread,
     * always while holding the map's own lock. A newer frame replaces one that was never drawn.
     */
    private final Map<Endpoint, VideoRenderer.I420Frame> frames =
            new EnumMap<Endpoint, VideoRenderer.I420Frame>(Endpoint.class);
    /**
     * Volatile because the setters run on other threads while onDrawFrame reads these values.
     */
    private volatile VIDEO_MODE videoMode = VIDEO_MODE.ACTIVE;
    private volatile int localOrientation;
    private volatile int remoteOrientation;

    /**
     * The program, the textures and the surface size are only written and read in the Renderer
     * callbacks, which run on the GL thread.
     */
    private int program;
    private final Map<Endpoint, int[]> textures = new EnumMap<Endpoint, int[]>(Endpoint.class);
    private int surfaceWidth;
    private int surfaceHeight;

    public QBVideoStreamView(Context context) {
        this(context, null);
    }

    public QBVideoStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Shaders need an OpenGL ES 2 context, and this has to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only when requested, which is why every setter and queueFrame calls
        // requestRender; setRenderMode is valid only after setRenderer.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setVideoMode(VIDEO_MODE videoMode) {
        this.videoMode = videoMode;
        // Both stored pictures go, not just the local one; the remote picture comes back with the
        // next remote frame.
        if (VIDEO_MODE.NOT_ACTIVE.equals(videoMode)) {
            synchronized (frames) {
                frames.clear();
            }
        }
        requestRender();
    }

    public VIDEO_MODE getVideoMode() {
        return videoMode;
    }

    /**
     * Degrees the local picture is turned by, a multiple of 90.
     */
    public void setLocalOrientation(int degrees) {
        // Any int is accepted; textureCoordinates reduces it to a quarter turn count, so -90 acts
        // like 270.
        localOrientation = degrees;
        requestRender();
    }

    public int getLocalOrientation() {
        return localOrientation;
    }

    /**
     * Degrees the opponent's picture is turned by, a multiple of 90.
     */
    public void setRemoteOrientation(int degrees) {
        remoteOrientation = degrees;
        requestRender();
    }

    public int getRemoteOrientation() {
        return remoteOrientation;
    }

    /**
     * Keeps a copy of the frame, as the sender may reuse its buffers, and asks for a redraw. Local
     * frames are dropped while the mode is NOT_ACTIVE.
     */
    public void queueFrame(Endpoint endpoint, VideoRenderer.I420Frame frame) {
        // Tested before copying, so a dropped local frame costs no copy.
        if (Endpoint.LOCAL.equals(endpoint) && VIDEO_MODE.NOT_ACTIVE.equals(videoMode)) {
            return;
        }
        // Copied outside the lock, so the GL thread never waits for the copy.
        VideoRenderer.I420Frame copy = copyFrame(frame);
        synchronized (frames) {
            frames.put(endpoint, copy);
        }
        requestRender();
    }

    ////////////////////////////// GLSurfaceView.Renderer //////////////////////////////

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Runs on the GL thread whenever a new EGL context is made; the program and textures are
        // then made again, since ids from an old context do not carry over.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        // Sampler units 0, 1 and 2 match glActiveTexture(GL_TEXTURE0 + plane) in drawFrame for the
        // Y, U and V planes.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);

        for (Endpoint endpoint : Endpoint.values()) {
            int[] planeTextures = new int[3];
            // Three texture ids per endpoint, one for each of Y, U and V.
            GLES20.glGenTextures(3, planeTextures, 0);
            for (int texture : planeTextures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                // Linear filters without mipmaps and clamp-to-edge wrapping let OpenGL ES 2 sample
                // textures whose size is not a power of two, such as a stride of 672.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            textures.put(endpoint, planeTextures);
        }
        // Black shows wherever no picture is drawn.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Kept because drawFrame moves the viewport for each picture, and the full size is needed
        // again on the next draw.
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        VideoRenderer.I420Frame remoteFrame;
        VideoRenderer.I420Frame localFrame;
        // Only the references are taken under the lock; queueFrame replaces entries and never
        // changes a stored copy, so drawing needs no lock.
        synchronized (frames) {
            remoteFrame = frames.get(Endpoint.REMOTE);
            localFrame = frames.get(Endpoint.LOCAL);
        }
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (remoteFrame != null) {
            drawFrame(Endpoint.REMOTE, remoteFrame, remoteOrientation, 0, 0, surfaceWidth, surfaceHeight);
        }
        // Drawn after the remote picture, so the inset sits on top of it; in NOT_ACTIVE mode the
        // inset is skipped even if a frame is still stored.
        if (localFrame != null && VIDEO_MODE.ACTIVE.equals(videoMode)) {
            // Example: on a 1080x1920 surface the inset is 360x640, 54 pixels from the right edge
            // and 96 from the bottom, so x = 1080 - 360 - 54 = 666 and y = 96. GL viewports count
            // y from the bottom, which puts the inset at the lower right.
            int width = surfaceWidth / 3;
            int height = surfaceHeight / 3;
            drawFrame(Endpoint.LOCAL, localFrame, localOrientation,
                    surfaceWidth - width - surfaceWidth / 20, surfaceHeight / 20, width, height);
        }
    }

    private void drawFrame(Endpoint endpoint, VideoRenderer.I420Frame frame, int orientation,
                           int x, int y, int width, int height) {
        int[] planeTextures = textures.get(endpoint);
        // Null until onSurfaceCreated has made the textures, so a draw before that draws nothing.
        if (planeTextures == null) {
            return;
        }
        GLES20.glViewport(x, y, width, height);
        for (int plane = 0; plane < 3; plane++) {
            // Chroma planes have half as many rows, rounded up: a picture 481 rows high gives 241
            // rows for U and V.
            int planeHeight = plane == 0 ? frame.height : (frame.height + 1) / 2;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planeTextures[plane]);
            // The texture is as wide as the stride, not the picture, so whole rows, padding
            // included, are uploaded one byte per texel; textures are replaced on every draw.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frame.yuvStrides[plane], planeHeight,
                    0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame.yuvPlanes[plane]);
        }
        // Rows may be longer than the picture; only the picture's part of each row is sampled.
        float right = frame.yuvStrides[0] > 0 ? (float) frame.width / frame.yuvStrides[0] : 1f;
        setAttribute("in_pos", QUAD);
        // Example: a 640-pixel-wide picture with a stride of 672 gives right = 640/672 ≈ 0.952, so
        // sampling stops before the padding. The U and V planes use the same fraction.
        setAttribute("in_tc", textureCoordinates(orientation, right));
        // Four vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Texture corners for the quad's corners (bottom left, bottom right, top left, top right), the
     * picture turned clockwise by the orientation; rows go from the top of the picture down.
     */
    private static float[] textureCoordinates(int orientation, float right) {
        // Texture corners for an unturned picture, in the quad's corner order. The bottom corners
        // use t = 1 because texture rows run from the top of the picture down.
        float[][] corners = {{0f, 1f}, {right, 1f}, {0f, 0f}, {right, 0f}};
        // Clockwise order of the quad's corners: bottom left, top left, top right, bottom right.
        int[] clockwise = {0, 2, 3, 1};
        // Integer division drops any rest, and the double modulo keeps negatives in 0..3: -90
        // gives 3, 450 gives 1, 45 gives 0.
        int turns = ((orientation / 90) % 4 + 4) % 4;
        float[] result = new float[8];
        for (int i = 0; i < 4; i++) {
            int corner = clockwise[i];
            // Each quad corner takes the texture corner that many clockwise steps behind it. With
            // turns = 1 the bottom-left corner gets the texture's bottom-right corner {right, 1},
            // which turns the picture a quarter turn clockwise.
            int source = clockwise[(i - turns + 4) % 4];
            result[corner * 2] = corners[source][0];
            result[corner * 2 + 1] = corners[source][1];
        }
        return result;
    }

    private void setAttribute(String name, float[] values) {
        // glVertexAttribPointer needs a direct buffer in native byte order, 4 bytes per float; a
        // new buffer is made on every call.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        // Two floats per vertex, tightly packed, so a stride of 0.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Copies the planes so the sender can reuse its buffers. duplicate gives an independent
     * position and limit, so the sender's buffer positions are untouched; rewind copies from the
     * start up to the limit. Each copy is rewound afterwards so glTexImage2D reads from its first
     * byte, and the stride array is cloned as well.
     */
    private static VideoRenderer.I420Frame copyFrame(VideoRenderer.I420Frame frame) {
        ByteBuffer[] planes = new ByteBuffer[frame.yuvPlanes.length];
        for (int i = 0; i < planes.length; i++) {
            ByteBuffer source = frame.yuvPlanes[i].duplicate();
            source.rewind();
            planes[i] = ByteBuffer.allocateDirect(source.remaining());
            planes[i].put(source);
            planes[i].rewind();
        }
        return new VideoRenderer.I420Frame(frame.width, frame.height, frame.yuvStrides.clone(), planes);
    }
}
