package com.apptimize;

import android.app.Activity;

/**
 * A source of activity lifecycle events.
 */
public interface ActivityHook {
    void hookActivity(Activity activity);

    void addListener(LifecycleListener listener);
}
