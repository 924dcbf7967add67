package com.apptimize;

import android.view.View;

/**
 * Passes the windows that appear and go away on to the view tracker.
 */
class TrackerListener {
    final ViewTracker tracker;

    TrackerListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    void onViewAttached(ViewKey viewKey, View view) {
        tracker.attachView(viewKey, view);
    }

    void onViewDetached(ViewKey viewKey) {
        tracker.onViewDetached(viewKey);
    }
}
