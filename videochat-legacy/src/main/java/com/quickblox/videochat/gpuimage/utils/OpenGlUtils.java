/*
 * Wraps the GLES 2.0 steps the renderers repeat: uploading a bitmap to a texture and building a
 * shader program. loadProgram builds on loadShader, and both return 0 for any failure, an id GL
 * never gives to a created object, so callers test for 0 as GlSurfaceViewRenderer.onDrawFrame
 * does. loadTexture returns the id the caller keeps and passes back.
 */
package com.quickblox.videochat.gpuimage.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * GLES 2.0 helpers for the renderers. All of them must run on the GL thread.
 */
public class OpenGlUtils {

    public static final int NO_TEXTURE = -1;

    private static final String TAG = "OpenGlUtils";

    /**
     * Uploads img into the texture usedTexId, or into a new texture when usedTexId is NO_TEXTURE,
     * and returns the texture's id. The texture is re-specified rather than updated in place, so
     * a frame of another size works too. img is recycled when recycle is true.
     */
    public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
        int[] textures = new int[1];
        // Filtering and wrapping are set only for a new texture; a reused id keeps what its first
        // upload set.
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Clamp-to-edge and a filter without mipmaps are what GLES 2.0 requires for sides that
            // are not powers of two, such as a 320x240 frame.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            textures[0] = usedTexId;
        }
        // Level 0 only; the bitmap's format and size define the texture each time, which is why a
        // resized frame needs no other call.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        if (recycle) {
            // Recycled only after upload, since texImage2D reads its pixels.
            img.recycle();
        }
        return textures[0];
    }

    /**
     * Compiles one shader; returns 0 when compiling fails.
     */
    public static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The log is read before glDeleteShader frees it.
        if (compiled[0] == 0) {
            Log.d(TAG, "shader compilation failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Compiles and links a program of the two shaders; returns 0 when either step fails.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader == 0) {
            // Deleted here because the caller gets only 0 and cannot reach it.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // the program keeps the shaders it needs
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linked[0] == 0) {
            Log.d(TAG, "program linking failed");
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
