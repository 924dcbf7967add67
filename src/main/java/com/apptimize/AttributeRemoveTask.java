package com.apptimize;

/**
 * Runs when the experiments were re-evaluated for removed attributes: the experiment listeners apply the result.
 */
class AttributeRemoveTask implements Runnable {
    final ExperimentManager manager;

    AttributeRemoveTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.scheduleRefresh();
    }
}
