/*
 * Receives Android's application-wide activity lifecycle callbacks and hands each one to the
 * listeners held by the owning tracker, in iteration order. Each callback goes to the listener
 * method of the same name. The dispatcher holds no state of its own: it reads owner.listeners at
 * every call, so changes to the tracker's listener collection take effect on the next callback.
 * Listeners get only the activity, never the Bundle argument.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * The tracker whose listeners collection is walked on each callback.
     */
    final ActivityTracker owner;

    ActivityLifecycleDispatcher(ActivityTracker tracker) {
        this.owner = tracker;
    }

    /**
     * savedInstanceState is dropped, so listeners cannot see restored state here.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        boolean flag = ActivityLifecycleHooks.debugFlag;
        for (Iterator iterator = this.owner.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onCreated(activity);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Fires when the activity becomes visible, before onResumed.
     */
    public void onActivityStarted(Activity activity) {
        boolean flag = ActivityLifecycleHooks.debugFlag;
        for (Iterator iterator = this.owner.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onStarted(activity);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Fires when the activity reaches the foreground.
     */
    public void onActivityResumed(Activity activity) {
        boolean flag = ActivityLifecycleHooks.debugFlag;
        for (Iterator iterator = this.owner.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onResumed(activity);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Fires when the activity leaves the foreground, before onStopped.
     */
    public void onActivityPaused(Activity activity) {
        boolean flag = ActivityLifecycleHooks.debugFlag;
        for (Iterator iterator = this.owner.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onPaused(activity);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Fires when the activity is no longer visible.
     */
    public void onActivityStopped(Activity activity) {
        boolean flag = ActivityLifecycleHooks.debugFlag;
        for (Iterator iterator = this.owner.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onStopped(activity);
            if (flag) {
                break;
            }
        }
    }

    /**
     * outState is not passed on, so listeners cannot add to the saved state through this path.
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        boolean flag = ActivityLifecycleHooks.debugFlag;
        for (Iterator iterator = this.owner.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onSaveInstanceState(activity);
            if (flag) {
                break;
            }
        }
    }

    /**
     * The last lifecycle callback for this activity instance.
     */
    public void onActivityDestroyed(Activity activity) {
        boolean flag = ActivityLifecycleHooks.debugFlag;
        for (Iterator iterator = this.owner.listeners.iterator(); iterator.hasNext();) {
            LifecycleListener listener = (LifecycleListener) iterator.next();
            listener.onDestroyed(activity);
            if (flag) {
                break;
            }
        }
    }
}
