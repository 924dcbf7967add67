package com.apptimize;

/**
 * Re-applies a view tracker's visual changes when the experiments change.
 */
class ExperimentListener {
    final ViewTracker tracker;

    ExperimentListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    void onExperimentsChanged() {
        tracker.refreshAll();
    }
}
