/*
 * Walks the manager's pendingListeners in iteration order and calls onExperimentsChanged on each,
 * on whatever thread runs this task.
 */
package com.apptimize;

/**
 * Tells the experiment listeners that the experiments changed.
 */
class ScheduleRefreshTask implements Runnable {
    final ExperimentManager manager;

    ScheduleRefreshTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : manager.pendingListeners) {
            listener.onExperimentsChanged();
        }
    }
}
