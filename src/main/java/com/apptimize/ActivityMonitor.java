/*
 * Counts the activities that have started but not stopped, and forwards the hook's start and
 * resume events to every registered listener. When a stop brings the count to zero, the listeners
 * are told the app went to the background. Listeners sit in a copy-on-write list, so one can be
 * added while a dispatch is running.
 */
package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when an activity starts or resumes and when the last started
 * activity stops, so the app went to the background.
 */
public class ActivityMonitor implements LifecycleListener {
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();
    private int started = 0;

    public ActivityMonitor(ActivityHook hook, ExecutionContext core, DeviceEnvironment environment) {
        hook.addListener(this);
    }

    public void addListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onStarted(Activity activity) {
        started++;
        for (ActivityLifecycleListener listener : listeners) {
            listener.onStarted(activity);
        }
    }

    @Override
    public void onResumed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onResumed(activity);
        }
    }

    @Override
    public void onStopped(Activity activity) {
        // The positive check keeps the count from going negative on a stop without a matching
        // start. With two started activities, the first stop leaves the count at 1 and does
        // nothing; the second stop brings it to 0 and fires onBackground.
        if (started > 0 && --started == 0) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onCreated(Activity activity) {
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }
}
