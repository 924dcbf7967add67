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
    private Application app;
    private Application.ActivityLifecycleCallbacks callbacks;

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
        tracker.app = (Application) appContext;
        tracker.callbacks = new ActivityLifecycleDispatcher(tracker);
        LifecycleRegistrar.registerCallbacks(tracker.app, tracker.callbacks);
        return tracker;
    }

    /**
     * Stops hearing of the activities: the setup it was made for has stopped.
     */
    void stop() {
        app.unregisterActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void hookActivity(Activity activity) {
    }

    @Override
    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }
}
