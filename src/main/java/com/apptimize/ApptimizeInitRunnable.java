/*
 * Defers initialization: when run, it wraps itself, carrying the configuration properties and
 * context, in a new ApptimizeInitTask and passes that to the execution manager's queue.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class ApptimizeInitRunnable implements Runnable {
    final Properties configurableProperties;
    final Context context;

    ApptimizeInitRunnable(Properties configurableProperties, Context ctx) {
        this.configurableProperties = configurableProperties;
        this.context = ctx;
    }

    @Override
    public void run() {
        Apptimize.executionManager.getQueue().execute(new ApptimizeInitTask(this));
    }
}
