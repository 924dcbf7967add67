package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Draws windows into a screen image and encodes it whole or, using a
 * {@link BitmapDiffer}, only the part changed since the last image.
 */
class ImageDetector {
    private static final Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.PNG;

    private final BitmapDiffer differ = new BitmapDiffer();

    ImageDetector(Context context) {
    }

    /**
     * Draws the root view at its place on the screen.
     */
    void draw(Canvas canvas, View root) {
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        canvas.save();
        canvas.translate(location[0], location[1]);
        root.draw(canvas);
        canvas.restore();
    }

    /**
     * Encodes the whole image, mirrored left to right if flipX, and keeps it as the image
     * the next {@link #detect} compares with.
     */
    DetectionResult process(Bitmap bitmap, boolean flipX) {
        differ.getChangedRegion(bitmap);
        Bitmap image = bitmap;
        if (flipX) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1, 1);
            image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return encode(image, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), true);
    }

    /**
     * @return the part of the image changed since the last one, or null if none changed
     */
    DetectionResult detect(Bitmap bitmap) {
        Rect bounds = differ.getChangedRegion(bitmap);
        if (bounds == null) {
            return null;
        }
        boolean whole = bounds.width() == bitmap.getWidth() && bounds.height() == bitmap.getHeight();
        Bitmap part = whole ? bitmap : Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
        return encode(part, bounds, whole);
    }

    private DetectionResult encode(Bitmap image, Rect bounds, boolean whole) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(FORMAT, 100, stream);
        return new DetectionResult(stream, bounds, FORMAT.name(), whole);
    }
}
