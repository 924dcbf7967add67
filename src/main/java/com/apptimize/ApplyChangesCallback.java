package com.apptimize;

/**
 * Applies the changes just loaded to every tracked root.
 */
class ApplyChangesCallback implements Runnable {
    final ApplyChangesTask task;

    ApplyChangesCallback(ApplyChangesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.viewTracker.scheduleReload();
    }
}
