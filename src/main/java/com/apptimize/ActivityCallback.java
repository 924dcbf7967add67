/*
 * Hands each reported current activity's tracking records to the tracker's experiment manager and
 * attaches listeners to its root view, either with a per-activity node or with none.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallback implements CurrentActivityListener {
    final ViewTracker tracker;

    ActivityCallback(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        if (tracker.isActivityAllowed(activity)) {
            PayloadLoader.markStopped();
            tracker.experimentManager.trackRecords(tracker.getOrCreateActivityNode(activity).getPathEntries());
            tracker.attachListeners(tracker.getOrCreateActivityNode(activity), ViewUtils.getRootView(activity));

            if (EventScheduler.debug == 0) {
                return;
            }
        }

        // Reached for activities the tracker does not allow, and also for allowed ones when
        // EventScheduler.debug is nonzero.
        PayloadLoader.markRunning();

        tracker.experimentManager.trackRecords(tracker.getActivityBindings(activity));

        tracker.attachListeners(null, ViewUtils.getRootView(activity));
    }
}
