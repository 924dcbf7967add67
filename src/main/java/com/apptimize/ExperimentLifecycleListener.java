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
        if (this.manager.disabled) {
            return;
        }

        this.manager.sessionMonitor.onBackground();
        this.manager.eventQueue.flush();

        ExperimentManager.access$1100(manager, -1);
    }

    @Override
    public void onResumed(Activity activity) {
        if (this.manager.disabled) {
            return;
        }

        this.manager.sessionMonitor.onForeground();

        if (!this.manager.checkActivity || DeviceEnvironment.matches(activity)) {
            ExperimentManager.access$1300(manager, Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        ExperimentManager.access$1100(manager, 1);
    }

    @Override
    public void onStarted(Activity activity) {
        if (this.manager.disabled) {
            return;
        }

        this.manager.sessionMonitor.onForeground();

        ExperimentManager.access$1100(manager, 1);
    }
}
