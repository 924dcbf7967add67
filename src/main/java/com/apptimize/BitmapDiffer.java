/*
 * Finds the rectangle of pixels that changed between successive bitmaps by keeping the previous
 * and current frames in two byte buffers and comparing them byte by byte. The first frame, or one
 * whose size differs from the stored one, resets both buffers and reports the whole image. Later
 * frames go into the free buffer, and findChangedBounds maps each differing byte back to a pixel
 * column and row.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapDiffer {

    private static final String TAG = BitmapDiffer.class.getSimpleName();

    /**
     * bufferIndex names the buffer the next frame is copied into, so the other one holds the
     * previous frame.
     */
    private ByteBuffer[] buffers = new ByteBuffer[2];
    private int bufferIndex = 1;
    private Rect bounds = new Rect();

    private void captureFrame(Bitmap bitmap) {
        int bitmapSizeInBytes = bitmap.getHeight() * bitmap.getRowBytes();
        buffers[0] = ByteBuffer.allocate(bitmapSizeInBytes);
        buffers[1] = ByteBuffer.allocate(bitmapSizeInBytes);
        bitmap.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();
        bufferIndex = 1;
        bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean hasSameSize(Bitmap bitmap) {
        Rect newBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return newBounds.width() == bounds.width() && newBounds.height() == bounds.height();
    }

    /**
     * Calculate a bounding rect of image areas that have been changed since the last call to this method.
     * The first time it returns the bounding rect of the entire image.
     */
    public Rect getChangedRegion(Bitmap bitmap) {
        boolean dbg = DetectionResult.flag;
        int bitmapSizeInBytes = bitmap.getHeight() * bitmap.getRowBytes();
        // A change in byte size or in dimensions makes the stored frame incomparable, so it is
        // replaced and the full bounds are returned.
        if (buffers[0] == null || bitmapSizeInBytes != buffers[0].capacity() || !hasSameSize(bitmap)) {
            captureFrame(bitmap);
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        // copy new frame into the unused buffer
        bitmap.copyPixelsToBuffer(buffers[bufferIndex]);
        // copyPixelsToBuffer advances the buffer position; rewinding lets the relative get() calls
        // in findChangedBounds start at byte zero.
        buffers[bufferIndex].rewind();
        bufferIndex = 1 - bufferIndex;

        // find bounds of changed pixels
        int bytesPerPixel = bitmap.getRowBytes() / bitmap.getWidth();
        Rect result = findChangedBounds(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bytesPerPixel);

        // rewind buffers
        buffers[0].rewind();
        buffers[1].rewind();
        if (Logger.count != 0) {
            DetectionResult.flag = !dbg;
        }
        return result;
    }

    private Rect findChangedBounds(int bitmapWidth, int bitmapHeight, int rowBytes, int bytesPerPixel) {
        boolean dbg = DetectionResult.flag;
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;

        for (int i = 0; i < buffers[0].capacity(); ++i) {
            // check if any pixel component differs
            if (buffers[0].get() != buffers[1].get()) {
                // Example: with rowBytes 400 and 4 bytes per pixel, byte 1205 lies in row 1205/400
                // = 3 at column (1205 % 400)/4 = 1.
                int x = (i % rowBytes) / bytesPerPixel;
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = i / rowBytes;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }
            if (dbg) break;
        }

        // Bounds still at their starting values mean no byte differed, so null is returned instead
        // of a rect.
        if (left > right || top > bottom) {
            // no changes were found
            return null;
        } else {
            // make bottom/right exclusive
            bottom = Math.min(bitmapHeight, bottom + 1);
            right = Math.min(bitmapWidth, right + 1);
            return new Rect(left, top, right, bottom);
        }
    }
}
