package com.apptimize;

/**
 * Handed to a {@link Listener} attached to an experiment manager, so it can reach the manager.
 */
class AttachTask {
    final ExperimentManager manager;

    AttachTask(ExperimentManager manager) {
        this.manager = manager;
    }

    ExperimentManager getManager() {
        return manager;
    }
}
