/*
 * Removes a window that went away from the tracker's view cache; ViewKey matches keys by the
 * identity of their target object.
 */
package com.apptimize;

/**
 * Forgets a window that went away.
 */
class ViewDetachTask implements Runnable {
    final ViewTracker tracker;
    final ViewKey viewKey;

    ViewDetachTask(ViewTracker tracker, ViewKey viewKey) {
        this.tracker = tracker;
        this.viewKey = viewKey;
    }

    @Override
    public void run() {
        tracker.viewCache.remove(viewKey);
    }
}
