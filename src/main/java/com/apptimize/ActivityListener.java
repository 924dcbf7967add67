package com.apptimize;

import android.app.Activity;

class ActivityListener implements ActivityListener2 {
    final ScheduledCaptureTask outer;

    ActivityListener(ScheduledCaptureTask scheduledCaptureTask) {
        this.outer = scheduledCaptureTask;
    }

    @Override
    public void onActivity(Activity activity) {
        SnapshotReporter.handleActivity(this.outer.reporter, activity);
    }
}
