package com.apptimize;

/**
 * Runs when the experiments were re-evaluated for changed attributes: the experiment listeners apply the result.
 */
class ExperimentsUpdateTask implements Runnable {
    final ExperimentManager manager;

    ExperimentsUpdateTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scheduleRefresh();
    }
}
