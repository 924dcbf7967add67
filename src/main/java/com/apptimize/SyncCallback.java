package com.apptimize;

import java.util.Collections;

/**
 * Links the group store to the experiment manager: it reaches the manager's data, and re-runs
 * the experiments when the group memberships change.
 */
class SyncCallback implements Runnable {
    final ExperimentManager manager;

    SyncCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    ExperimentManager current() {
        return manager;
    }

    @Override
    public void run() {
        manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
