package com.apptimize;

/**
 * A store whose state is kept the same in every process of the app.
 */
interface SyncedStore {

    /**
     * @return Checksum of the current state, the same in every process that holds the same state
     */
    long checksum();

    /**
     * Saves the current state.
     */
    void flush();

    /**
     * Publishes the current checksum to the app's other processes.
     */
    void sendChecksum();

    /**
     * Reloads the saved state.
     */
    void sync();
}
