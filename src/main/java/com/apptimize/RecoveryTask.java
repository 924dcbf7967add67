package com.apptimize;

import android.app.Activity;

/**
 * With screenshots turned off, sends only the device information.
 */
class RecoveryTask implements Runnable {
    final SnapshotReporter reporter;
    final Activity activity;

    RecoveryTask(SnapshotReporter reporter, Activity activity) {
        this.reporter = reporter;
        this.activity = activity;
    }

    @Override
    public void run() {
        reporter.captureAndSend(activity);
    }
}
