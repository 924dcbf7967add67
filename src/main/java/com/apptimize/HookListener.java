/*
 * Forwards each activity's start, pause and stop to the view tracker and ignores the other four
 * lifecycle events. As a result, the tracker hears only of activities becoming visible, pausing
 * and no longer being visible.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes the activity lifecycle on to the view tracker.
 */
class HookListener implements LifecycleListener {
    final ViewTracker tracker;

    HookListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onStarted(Activity activity) {
        tracker.onActivityStarted(activity);
    }

    @Override
    public void onPaused(Activity activity) {
        tracker.onActivityPaused(activity);
    }

    @Override
    public void onStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onResumed(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }
}
