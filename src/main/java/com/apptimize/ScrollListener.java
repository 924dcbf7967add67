package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * After a scroll, refreshes every tracked node, so reused item views get the changes of
 * their new position.
 */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ViewTracker tracker;

    ScrollListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        for (ViewNode root : tracker.getAllNodes()) {
            for (TrackedNode node : root.getNodes()) {
                tracker.scheduler.schedule(new TrackedNodeRunnable(this, node));
            }
        }
        tracker.reporter.onActive();
    }
}
