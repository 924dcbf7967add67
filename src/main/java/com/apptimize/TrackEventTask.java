/*
 * Wraps one ExperimentManager.trackEventWithFlag call as a Runnable. The constructor captures all
 * five arguments, so the call uses the values fixed when the task was built.
 */
package com.apptimize;

/**
 * Processes metadata on the manager's queue.
 */
class TrackEventTask implements Runnable {
    final ExperimentManager manager;
    final LocalMetaData metaData;
    final String userId;
    final String eventName;
    final boolean markCompleted;

    TrackEventTask(ExperimentManager manager, LocalMetaData metaData, String userId, String eventName, boolean markCompleted) {
        this.manager = manager;
        this.metaData = metaData;
        this.userId = userId;
        this.eventName = eventName;
        this.markCompleted = markCompleted;
    }

    @Override
    public void run() {
        // Passes the stored fields through unchanged.
        manager.trackEventWithFlag(metaData, userId, eventName, markCompleted);
    }
}
