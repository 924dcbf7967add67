package com.apptimize;

/**
 * Applies the current changes again to every tracked root.
 */
class ReloadTask implements Runnable {
    final ViewTracker tracker;

    ReloadTask(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        for (ViewNode node : tracker.getAllNodes()) {
            node.bind(tracker.changeTree);
        }
        tracker.reporter.onActive();
    }
}
