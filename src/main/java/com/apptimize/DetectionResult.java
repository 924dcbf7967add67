package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * An encoded screen image, or the changed part of one, and where it lies on the screen.
 */
class DetectionResult {
    static boolean flag;

    final ByteArrayOutputStream imageStream;
    final Rect bounds;
    final String variant;
    final boolean state;

    /**
     * @param variant the image's encoding
     * @param state whether the image is the whole screen
     */
    DetectionResult(ByteArrayOutputStream imageStream, Rect bounds, String variant, boolean state) {
        this.imageStream = imageStream;
        this.bounds = bounds;
        this.variant = variant;
        this.state = state;
    }
}
