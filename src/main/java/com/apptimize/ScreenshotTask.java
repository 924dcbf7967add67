package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Before the first screenshot since a reset, sends the device information.
 */
class ScreenshotTask implements Runnable {
    final SnapshotReporter reporter;
    final Activity activity;
    final Bitmap bitmap;

    ScreenshotTask(SnapshotReporter reporter, Activity activity, Bitmap bitmap) {
        this.reporter = reporter;
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        reporter.captureAndSend(activity);
    }
}
