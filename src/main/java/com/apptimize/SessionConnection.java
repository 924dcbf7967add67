package com.apptimize;

/**
 * The session manager's link to the experiment manager whose results it uploads.
 */
class SessionConnection {
    final ExperimentManager manager;

    SessionConnection(ExperimentManager manager) {
        this.manager = manager;
    }

    /**
     * Uploads what the manager has pending.
     */
    void update() {
        manager.sendPending();
    }
}
