/*
 * Turns encoded opponent frames into a GL texture through work queued with the base class's
 * runOnDraw. Each frame is decoded, odd widths are padded to even, the pixels are uploaded into
 * the shared texture id, and the image size fields that scaling depends on are updated. invalidate
 * queues a black frame of the last known size into the same texture.
 */
package com.quickblox.videochat.gpuimage.renderers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.quickblox.videochat.gpuimage.utils.OpenGlUtils;

public class OpponentGlSurfaceViewRenderer extends GlSurfaceViewRenderer {

    public void loadTexture(final byte [] data) {

        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // A null or undecodable byte array returns without touching the texture, so the
                // previous frame stays visible.
                if (data == null){
                    return;
                }
                Bitmap opponentBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (opponentBitmap == null){
                    return;
                }

                Bitmap opponentResizableBitmap = null;

                // pad odd widths by one transparent column
                if (opponentBitmap.getWidth() % 2 == 1) {
                    // For example, a 641x480 frame is copied onto a 642x480 transparent bitmap,
                    // and addedPadding records the one extra column.
                    opponentResizableBitmap = Bitmap.createBitmap(opponentBitmap.getWidth() + 1, opponentBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas can = new Canvas(opponentResizableBitmap);
                    can.drawARGB(0x00, 0x00, 0x00, 0x00);

                    can.drawBitmap(opponentBitmap, 0, 0f, null);

                    addedPadding = 1;

                } else {
                    addedPadding = 0;
                }

                // The current texture id is passed in, and the id returned replaces it.
                glTextureId = OpenGlUtils.loadTexture(
                        opponentResizableBitmap != null ? opponentResizableBitmap : opponentBitmap,
                        glTextureId,
                        true);

                // imageWidth and imageHeight take the unpadded size. Scaling is recomputed only
                // when the size changes.
                if (imageWidth != opponentBitmap.getWidth() || imageHeight != opponentBitmap.getHeight()) {
                    imageWidth = opponentBitmap.getWidth();
                    imageHeight = opponentBitmap.getHeight();
                    adjustImageScaling();
                }

                // The copy exists only when padding was applied, and in that case both bitmaps are
                // recycled after the upload.
                if (opponentResizableBitmap != null) {
                    opponentResizableBitmap.recycle();
                    opponentBitmap.recycle();
                }
            }

        });
    }

    public void invalidate() {
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // A zero height means no frame has been loaded yet, so there is no size to clear.
                if (imageHeight == 0){
                    return;
                }
                // The black bitmap matches the last frame's unpadded size.
                Bitmap image =  Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                image.eraseColor(Color.BLACK);

                glTextureId = OpenGlUtils.loadTexture(image, glTextureId, true);

                if(image != null){
                    image.recycle();
                }
            }

        });
    }


}
