package com.apptimize;

import android.app.Activity;

class ActivityCallback implements ActivityListener2 {
    final ViewTracker tracker;

    ActivityCallback(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityEvent(Activity activity) {
        if (tracker.isActivityAllowed(activity)) {
            PayloadLoader.markStopped();
            tracker.taskQueue.add(tracker.getOrCreateActivityNode(activity).getPathEntries());
            ViewTracker.updateViewTree(tracker, tracker.getOrCreateActivityNode(activity), ViewUtils.getOffset(activity));

            if (EventScheduler.debug == 0) {
                return;
            }
        }

        PayloadLoader.markRunning();

        tracker.taskQueue.add(tracker.getActivityBindings(activity));

        ViewTracker.updateViewTree(tracker, null, ViewUtils.getOffset(activity));
    }
}
