/*
 * Declares one callback for each of the seven activity lifecycle events, each taking the activity.
 * Implementers such as HookListener must define all seven.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Receives the lifecycle events of the app's activities.
 */
public interface LifecycleListener {
    void onCreated(Activity activity);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onStopped(Activity activity);

    void onSaveInstanceState(Activity activity);

    void onDestroyed(Activity activity);
}
