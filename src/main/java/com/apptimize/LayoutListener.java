package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * After a layout, updates the children of every tracked node, so views added or removed
 * get or lose their changes.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTracker tracker;

    LayoutListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        for (ViewNode root : tracker.getAllNodes()) {
            for (TrackedNode node : root.getNodes()) {
                tracker.scheduler.schedule(new NodeUpdateTask(this, node));
            }
        }
        tracker.reporter.onActive();
    }
}
