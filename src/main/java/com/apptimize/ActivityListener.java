package com.apptimize;

import android.app.Activity;

class ActivityListener implements ActivityListener2 {
    final SchedulerRegistrar outer;

    ActivityListener(SchedulerRegistrar scheduledCaptureTask) {
        this.outer = scheduledCaptureTask;
    }

    @Override
    public void onActivity(Activity activity) {
        this.outer.reporter.captureForReport(activity);
    }
}
