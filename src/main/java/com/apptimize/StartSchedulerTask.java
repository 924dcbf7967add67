package com.apptimize;

import android.app.Activity;

/**
 * Captures the screen and the view hierarchy of the current activity.
 */
class StartSchedulerTask implements Runnable, CurrentActivityListener {
    final SchedulerStarter starter;

    StartSchedulerTask(SchedulerStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        starter.scheduler.addActivityCallback(this);
    }

    @Override
    public void onActivity(Activity activity) {
        starter.reporter.performCapture(activity);
    }
}
