/*
 * Feeds activity lifecycle events to an ExperimentManager. Start and resume move the syncer to the
 * foreground and raise the manager's counter by one. Backgrounding moves the syncer to the
 * background, flushes, and lowers the counter by one. Once the manager is shut down, all three
 * events do nothing.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class ExperimentLifecycleListener implements ActivityLifecycleListener {
    final ExperimentManager manager;

    ExperimentLifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onBackground() {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.syncer.onBackground();
        this.manager.flush();

        manager.onCounterChanged(-1);
    }

    @Override
    public void onResumed(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.syncer.onForeground();

        // Resume also refreshes with empty maps, except when activity checking is on and this
        // activity is not explicitly enabled.
        if (!this.manager.checkActivity || DeviceEnvironment.isExplicitlyEnabled(activity)) {
            manager.refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        manager.onCounterChanged(1);
    }

    @Override
    public void onStarted(Activity activity) {
        if (this.manager.shutdown) {
            return;
        }

        this.manager.syncer.onForeground();

        manager.onCounterChanged(1);
    }
}
