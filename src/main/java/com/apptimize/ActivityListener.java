/*
 * Passes each current-activity notification to the registrar's reporter, which captures that
 * activity for a report.
 */
package com.apptimize;

import android.app.Activity;

class ActivityListener implements CurrentActivityListener {
    final SchedulerRegistrar registrar;

    ActivityListener(SchedulerRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public void onActivity(Activity activity) {
        this.registrar.reporter.captureForReport(activity);
    }
}
