package com.apptimize;

/**
 * Reports the variables that the visual changes shown on views belong to, so their
 * experiments count the participation.
 */
class VariableStore {
    final ViewTracker tracker;

    VariableStore(ViewTracker tracker) {
        this.tracker = tracker;
    }

    void add(String key) {
        tracker.experimentManager.participate(key);
    }
}
