package com.apptimize;

/**
 * Runs when a refresh of the experiments finished: the experiment listeners apply the result.
 */
class RefreshRunnable implements Runnable {
    final ExperimentManager manager;

    RefreshRunnable(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scheduleRefresh();
    }
}
