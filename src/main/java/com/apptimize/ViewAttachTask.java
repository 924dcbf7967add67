/*
 * Tracks a window shown over an activity in two steps: run only registers this task with the
 * scheduler, and onActivity, called later with the activity, records the window's bindings and
 * attaches listeners to its node.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Tracks a window that appeared over the current activity.
 */
class ViewAttachTask implements Runnable, CurrentActivityListener {
    final ViewTracker tracker;
    final ViewKey viewKey;
    final View view;

    ViewAttachTask(ViewTracker tracker, ViewKey viewKey, View view) {
        this.tracker = tracker;
        this.viewKey = viewKey;
        this.view = view;
    }

    @Override
    public void run() {
        tracker.scheduler.addActivityCallback(this);
    }

    @Override
    public void onActivity(Activity activity) {
        tracker.experimentManager.trackRecords(tracker.getViewBindings(activity, viewKey));
        // The node is fetched or created for this activity, key and view before any listener
        // attaches.
        tracker.attachListeners(tracker.getOrCreateViewNode(activity, viewKey, view), view);
    }
}
