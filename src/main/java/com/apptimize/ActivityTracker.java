package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity lifecycle events from the Application's callbacks.
 */
public class ActivityTracker implements ActivityHook {
    final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();

    private ActivityTracker() {
    }

    /**
     * @return a tracker registered with the context's Application, or null if there is none
     */
    public static ActivityTracker create(Context context) {
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application)) {
            return null;
        }
        ActivityTracker tracker = new ActivityTracker();
        LifecycleRegistrar._access$200((Application) appContext, new ActivityLifecycleDispatcher(tracker, null));
        return tracker;
    }

    @Override
    public void hookActivity(Activity activity) {
    }

    @Override
    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }
}
