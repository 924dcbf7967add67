/*
 * Forwards each object lifecycle callback to a single ViewTracker call. Activity attachment starts
 * visibility tracking, creation registers the object in the object cache, resume and destroy mark
 * it shown and hidden, and a created view schedules an update.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Passes the lifecycle of fragments on to the view tracker.
 */
class ObjectListener {
    final ViewTracker tracker;

    ObjectListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    void onObjectActivity(Object object, Activity activity) {
        tracker.trackVisibility(object, activity);
    }

    void onObjectCreated(Object object) {
        tracker.objectCache.register(object);
    }

    void onObjectResumed(Object object) {
        tracker.onObjectShown(object);
    }

    void onObjectDestroyed(Object object) {
        tracker.onObjectHidden(object);
    }

    void onObjectView(Object object, View view) {
        tracker.scheduleObjectUpdate(object, view, null);
    }
}
