package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the view work on the main thread and keeps track of the current activity.
 * Tasks given to {@link #schedule} wait in a queue that runs together, or at once on
 * {@link #flush}; a task scheduled for a view replaces the one still waiting for it.
 */
public class EventScheduler implements Runnable {
    public static int count;
    public static int debug;
    public static int state;
    public static int loopFlag;
    static Handler handler;

    private final Context context;
    private final Map<Object, Runnable> pending = new LinkedHashMap<Object, Runnable>();
    private boolean posted = false;
    private final List<CurrentActivityListener> activityCallbacks = new ArrayList<CurrentActivityListener>();
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    public EventScheduler(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public Context getContext() {
        return context;
    }

    public void schedule(Runnable task) {
        enqueue(task, task);
    }

    public void schedule(View view, Runnable task) {
        enqueue(view, task);
    }

    private synchronized void enqueue(Object key, Runnable task) {
        pending.remove(key);
        pending.put(key, task);
        if (!posted) {
            posted = true;
            handler.post(this);
        }
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    @Override
    public void run() {
        flush();
    }

    /**
     * Runs the waiting tasks now; off the main thread they run when their turn comes.
     */
    public void flush() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        List<Runnable> tasks;
        synchronized (this) {
            tasks = new ArrayList<Runnable>(pending.values());
            pending.clear();
            posted = false;
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * Drops the tasks waiting to run.
     */
    public synchronized void clear() {
        pending.clear();
    }

    public void assertThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    public void assertActivity(Activity activity) {
        if (activity != currentActivity.get()) {
            throw new IllegalStateException(String.valueOf(activity));
        }
    }

    public synchronized void registerActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        if (!activityCallbacks.isEmpty()) {
            schedule(new ExpectedActivityRunnable(this, activity));
        }
    }

    public synchronized void flushActivity(Activity activity) {
        if (activity == currentActivity.get()) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }

    /**
     * Calls the listener once with the current activity, or with the next one to start.
     */
    public synchronized void addActivityCallback(CurrentActivityListener listener) {
        activityCallbacks.add(listener);
        Activity activity = currentActivity.get();
        if (activity != null) {
            schedule(new ExpectedActivityRunnable(this, activity));
        }
    }

    final void dispatchActivity(Activity activity) {
        List<CurrentActivityListener> listeners;
        synchronized (this) {
            if (activity != currentActivity.get()) {
                return;
            }
            listeners = new ArrayList<CurrentActivityListener>(activityCallbacks);
            activityCallbacks.clear();
        }
        for (CurrentActivityListener listener : listeners) {
            listener.onActivity(activity);
        }
    }
}
