package com.apptimize;

/**
 * Forwards state notifications to an ExperimentManager.
 */
class RxStateListener implements StateChangeListener {

    final ExperimentManager manager;

    /**
     * Creates a new listener instance.
     * @param manager  The ExperimentManager to notify on any changes.
     */
    RxStateListener(ExperimentManager manager) {
        this.manager = manager;
    }

    /**
     * Called when the state has changed, forwarding it to the ExperimentManager.
     * @param changed     Whether the state has changed.
     * @param properties  The new results.
     */
    @Override
    public void onStateChanged(boolean changed, AttributeResults properties) {
        manager.applyUpdate(changed, properties);
    }

    /**
     * Called on reset, asking the ExperimentManager to refresh and run its callbacks.
     */
    @Override
    public void onReset() {
        manager.scheduleRefresh();
        manager.scheduleCallbacks();
    }
}
