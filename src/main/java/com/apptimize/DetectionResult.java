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
    final String encoding;
    final boolean fullScreen;

    /**
     * @param encoding the image's encoding
     * @param fullScreen whether the image is the whole screen
     */
    DetectionResult(ByteArrayOutputStream imageStream, Rect bounds, String encoding, boolean fullScreen) {
        this.imageStream = imageStream;
        this.bounds = bounds;
        this.encoding = encoding;
        this.fullScreen = fullScreen;
    }
}
