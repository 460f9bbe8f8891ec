/*
 * Feeds JPEG frames to OpponentGlSurfaceView and runs its renderer's GL callbacks by hand.
 * Meanwhile the TextureRecorder shadow replaces GLUtils.texImage2D to keep whatever would be
 * uploaded. The surface is sized 480 by 480 before any frame arrives. The tests check that an
 * odd-width frame is padded to an even width, and that the coordinates keep the aspect ratio and
 * leave out the padding. They also check that invalidate uploads black, or nothing if no frame has
 * come yet.
 */
package com.quickblox.videochat.gpuimage.renderers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLUtils;

import com.quickblox.videochat.gpuimage.OpponentGlSurfaceView;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** The opponent's JPEG frames become the renderer's texture, drawn to fit the view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpponentViewTest.TextureRecorder.class)
public class OpponentViewTest {

    /** Keeps a copy of the last bitmap uploaded as a texture. */
    @Implements(GLUtils.class)
    public static class TextureRecorder {
        /**
         * Static because the shadow method is static. setUp resets it to null so a test can tell
         * that nothing was uploaded.
         */
        static Bitmap texture;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // A copy, so the test reads the pixels as they were uploaded, whatever later happens
            // to the renderer's bitmap.
            texture = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private OpponentGlSurfaceView view;
    private OpponentGlSurfaceViewRenderer renderer;

    @Before
    public void setUp() {
        TextureRecorder.texture = null;
        view = new OpponentGlSurfaceView(RuntimeEnvironment.getApplication(), null);
        // The renderer is a private field of the view, so it is reached by reflection.
        renderer = ReflectionHelpers.getField(view, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 480);
    }

    @Test
    public void frameIsTexturedPaddedAndScaledThenInvalidatedBlack() {
        byte[] frame = jpeg(175, 120, Color.WHITE);
        Bitmap decoded = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        assertEquals(175, decoded.getWidth());
        assertEquals(120, decoded.getHeight());

        view.loadOpponentImage(frame);
        renderer.onDrawFrame(null);

        // 175 is odd, so one transparent column is added, giving a width of 176.
        assertEquals(176, TextureRecorder.texture.getWidth());
        assertEquals(120, TextureRecorder.texture.getHeight());
        assertEquals(Color.WHITE, TextureRecorder.texture.getPixel(100, 60));
        assertEquals(Color.TRANSPARENT, TextureRecorder.texture.getPixel(175, 60));
        // fills the width; the height keeps the aspect ratio; the padding column is left out
        float y = 120f / 175;
        // The cube x spans -1 to 1 and y spans ±120/175 ≈ ±0.686. The texture x stops at 175/176 ≈
        // 0.994, so the padding column is not sampled, and v runs from 1 at the bottom to 0 at the
        // top.
        assertArrayEquals(new float[]{-1, -y, 1, -y, -1, y, 1, y}, renderer.cubeCoordinates, 1e-5f);
        assertArrayEquals(new float[]{0, 1, 175f / 176, 1, 0, 0, 175f / 176, 0}, renderer.textureCoordinates, 1e-5f);
        float[] drawn = new float[8];
        // The renderer's draw buffer is rewound and read back to confirm it holds exactly the same
        // coordinates.
        renderer.glCubeBuffer.position(0);
        renderer.glCubeBuffer.get(drawn);
        assertArrayEquals(renderer.cubeCoordinates, drawn, 0f);

        // After invalidate, the next draw uploads a black texture in place of the last frame.
        view.invalidate();
        renderer.onDrawFrame(null);
        assertEquals(Color.BLACK, TextureRecorder.texture.getPixel(100, 60));
    }

    @Test
    public void invalidateBeforeAFrameUploadsNothingAndEvenWidthIsNotPadded() {
        // Invalidating before any frame has arrived uploads nothing.
        view.invalidate();
        renderer.onDrawFrame(null);
        assertNull(TextureRecorder.texture);

        view.loadOpponentImage(jpeg(175, 120, Color.WHITE));
        // The second frame replaces the first before any draw. 160 is even, so it gets no padding:
        // the texture's right edge is 1 and y is 120/160 = 0.75.
        view.loadOpponentImage(jpeg(160, 120, Color.WHITE));
        renderer.onDrawFrame(null);
        assertEquals(160, TextureRecorder.texture.getWidth());
        assertEquals(1f, renderer.textureCoordinates[2], 0f);
        assertEquals(0.75f, renderer.cubeCoordinates[5], 1e-5f);
    }
}
