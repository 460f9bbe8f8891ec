/*
 * Serves as a GLSurfaceView.Renderer: onSurfaceCreated builds the shader program and looks up its
 * slots, onSurfaceChanged records the view size and refits the quad, and onDrawFrame runs the
 * queued tasks before drawing. The coordinate arrays reach GL only through the direct buffers that
 * fillBuffers copies them into, so editing an array takes effect only after adjustImageScaling or
 * fillBuffers. Frames are only cleared while there is no texture or the program failed to build.
 */
package com.quickblox.videochat.gpuimage.renderers;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.quickblox.videochat.gpuimage.utils.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one texture (glTextureId) as a quad centred in the view, scaled to fit it with the
 * image's aspect ratio kept. Subclasses change the texture through runOnDraw, so the change runs
 * on the GL thread before the next frame is drawn.
 */
public abstract class GlSurfaceViewRenderer implements GLSurfaceView.Renderer {

    /**
     * Passes positions through untouched, so all fitting is done by the numbers in cubeCoordinates
     * rather than by a matrix.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}";

    /**
     * GLES 2.0 fragment shaders have no default float precision, hence the mediump line.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /** x, y of the quad's corners as a triangle strip: bottom left, bottom right, top left, top right. */
    protected final float[] cubeCoordinates = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /** s, t of the same corners; t runs down, as bitmap rows are uploaded top first. */
    protected final float[] textureCoordinates = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * Direct and in native order because GL reads them from native code; these initialisers read
     * the arrays' lengths, so the arrays must stay declared above them.
     */
    protected final FloatBuffer glCubeBuffer = newFloatBuffer(cubeCoordinates.length);
    protected final FloatBuffer glTextureBuffer = newFloatBuffer(textureCoordinates.length);

    /**
     * OpenGlUtils.loadTexture makes a new texture for NO_TEXTURE and refills the given one
     * otherwise, so this field can serve as its usedTexId.
     */
    protected int glTextureId = OpenGlUtils.NO_TEXTURE;
    /** Size of the image in the texture, without the padding column. */
    protected int imageWidth;
    protected int imageHeight;
    /** Transparent columns added on the right of the image to make the texture width even. */
    protected int addedPadding;
    /** Size of the view, from onSurfaceChanged. */
    protected int outputWidth;
    protected int outputHeight;

    /**
     * Its own monitor guards it: runOnDraw adds from any thread, and runAll drains it on the GL
     * thread.
     */
    private final Queue<Runnable> runOnDraw = new LinkedList<Runnable>();
    private int glProgramId;
    private int glAttribPosition;
    private int glAttribTextureCoordinate;
    private int glUniformTexture;

    public GlSurfaceViewRenderer() {
        // Gives the buffers the full-view quad so a frame drawn before onSurfaceChanged has valid
        // coordinates.
        fillBuffers();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        glProgramId = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        glAttribPosition = GLES20.glGetAttribLocation(glProgramId, "position");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgramId, "inputTextureCoordinate");
        glUniformTexture = GLES20.glGetUniformLocation(glProgramId, "inputImageTexture");
        // a new GL context has none of the old textures
        glTextureId = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // The viewport covers the whole view; the margins come from the quad's corners, recomputed
        // for the new size.
        GLES20.glViewport(0, 0, width, height);
        adjustImageScaling();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Tasks run before the texture check, so the frame right after an upload task already
        // shows the new texture.
        runAll(runOnDraw);
        if (glTextureId == OpenGlUtils.NO_TEXTURE || glProgramId == 0) {
            return;
        }

        GLES20.glUseProgram(glProgramId);

        // glVertexAttribPointer reads from the buffer's current position, so it is reset first.
        glCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, glCubeBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        glTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, glTextureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextureId);
        // The sampler reads texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(glUniformTexture, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Queues work for the GL thread; it runs at the start of the next onDrawFrame.
     */
    protected void runOnDraw(Runnable runnable) {
        // Same lock as runAll, so adding never races the drain; a caller on another thread waits
        // while tasks are running.
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    /**
     * Scales the quad so the image fills the view in one direction and keeps its aspect ratio:
     * a 320x240 image in a 480x480 view gets x from -1 to 1 and y from -0.75 to 0.75. The padding
     * column is left out of the texture coordinates. Without a known image or view size the quad
     * fills the view.
     */
    protected void adjustImageScaling() {
        float x = 1f;
        float y = 1f;
        if (imageWidth > 0 && imageHeight > 0 && outputWidth > 0 && outputHeight > 0) {
            // For a 640x360 image in a 480x480 view, scale is min(0.75, 1.33) = 0.75, so x = 1 and
            // y = 270 / 480 = 0.5625.
            float scale = Math.min((float) outputWidth / imageWidth, (float) outputHeight / imageHeight);
            x = imageWidth * scale / outputWidth;
            y = imageHeight * scale / outputHeight;
        }
        cubeCoordinates[0] = -x;
        cubeCoordinates[1] = -y;
        cubeCoordinates[2] = x;
        cubeCoordinates[3] = -y;
        cubeCoordinates[4] = -x;
        cubeCoordinates[5] = y;
        cubeCoordinates[6] = x;
        cubeCoordinates[7] = y;

        float right = 1f;
        if (imageWidth > 0 && addedPadding > 0) {
            // For 319 image columns and 1 padding column, right = 319 / 320, so the quad's right
            // edge falls on the edge between the last image column and the padding.
            right = (float) imageWidth / (imageWidth + addedPadding);
        }
        // Only the right-hand corners, indices 2 and 6, move; s stays 0 on the left.
        textureCoordinates[2] = right;
        textureCoordinates[6] = right;

        fillBuffers();
    }

    private void fillBuffers() {
        // clear resets position and limit so put writes from index 0; position(0) then rewinds for
        // GL.
        glCubeBuffer.clear();
        glCubeBuffer.put(cubeCoordinates).position(0);
        glTextureBuffer.clear();
        glTextureBuffer.put(textureCoordinates).position(0);
    }

    private static FloatBuffer newFloatBuffer(int length) {
        return ByteBuffer.allocateDirect(length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            // The monitor is reentrant, so a task that queues another one from the GL thread gets
            // it run in this same frame.
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }
}
