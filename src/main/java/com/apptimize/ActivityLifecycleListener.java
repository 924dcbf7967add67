package com.apptimize;

import android.app.Activity;

/**
 * Provides a means to monitor the lifecycles of Activities.
 */
public interface ActivityLifecycleListener {
    void onBackground();
    void onResumed(Activity activity);
    void onStarted(Activity activity);
}
