package com.apptimize;

/**
 * Tells the processed listeners that a processing round finished.
 */
class RefreshAction implements Runnable {
    final RefreshTask task;

    RefreshAction(RefreshTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : task.experimentManager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
