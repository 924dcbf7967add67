package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;

/**
 * Sends the part of the screen changed since the last image, with the view hierarchy.
 */
class SendOnPauseTask implements Runnable {
    final SnapshotReporter reporter;
    final Bitmap bitmap;
    final JSONArray activityData;

    SendOnPauseTask(SnapshotReporter reporter, Bitmap bitmap, JSONArray activityData) {
        this.reporter = reporter;
        this.bitmap = bitmap;
        this.activityData = activityData;
    }

    @Override
    public void run() {
        reporter.sendDetected(bitmap, activityData);
    }
}
