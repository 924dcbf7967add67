/*
 * Runs a RefreshAction for its ExperimentManager through HookExecutor, under the manager's tag.
 */
package com.apptimize;

class RefreshTask implements Runnable {
    final ExperimentManager experimentManager;

    RefreshTask(final ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        HookExecutor.execute(ExperimentManager.TAG, new RefreshAction(this));
    }
}
