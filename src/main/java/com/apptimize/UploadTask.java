package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

/**
 * Sends the first screen image since a reset with the view hierarchy; the image becomes
 * the one later images are compared with.
 */
class UploadTask implements Runnable {
    final SnapshotReporter reporter;
    final JSONArray activityData;
    final Activity activity;
    final Bitmap bitmap;

    UploadTask(SnapshotReporter reporter, JSONArray activityData, Activity activity, Bitmap bitmap) {
        this.reporter = reporter;
        this.activityData = activityData;
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        reporter.sendDetected(bitmap, activityData);
    }
}
