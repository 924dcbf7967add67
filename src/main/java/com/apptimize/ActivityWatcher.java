package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Shows the changes sent for preview on the current activity.
 */
class ActivityWatcher implements CurrentActivityListener {
    final ViewTracker tracker;
    volatile JSONObject changes;

    ActivityWatcher(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        tracker.applyServerUpdate(activity, changes);
    }
}
