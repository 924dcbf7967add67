package com.apptimize;

import android.app.Application;

class LifecycleRegistrar {
    private static void register(Application app, Application.ActivityLifecycleCallbacks listener) {
        app.registerActivityLifecycleCallbacks(listener);
    }

    static void registerCallbacks(Application app, Application.ActivityLifecycleCallbacks listener) {
        register(app, listener);
    }
}
