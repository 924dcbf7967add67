/*
 * Holds an activity, its screenshot bitmap and its view hierarchy until it runs. It then hands all
 * three to the reporter's processCapture with the last flag false, on whatever thread runs it.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ProcessCaptureTask implements Runnable {
    final Activity activity;
    final JSONArray viewHierarchy;
    final Bitmap shotBitmap;
    final SnapshotReporter reporter;

    ProcessCaptureTask(SnapshotReporter reporter, Activity activity, Bitmap shotBitmap, JSONArray viewHierarchy) {
        this.reporter = reporter;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        reporter.processCapture(activity, shotBitmap, viewHierarchy, false);
    }
}
