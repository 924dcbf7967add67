/*
 * When run, posts an ExpectedActivityCheck built from this runnable to the scheduler's shared
 * static handler, so the check later runs there with the expected activity and the scheduler.
 */
package com.apptimize;

import android.app.Activity;

class ExpectedActivityRunnable implements Runnable {
    final Activity expectedActivity;
    final EventScheduler scheduler;

    ExpectedActivityRunnable(EventScheduler scheduler, Activity activity) {
        this.scheduler = scheduler;
        this.expectedActivity = activity;
    }

    @Override
    public void run() {
        HookExecutor.post(EventScheduler.handler, new ExpectedActivityCheck(this));
    }
}
