package com.apptimize;

/**
 * Told whether this process got the network lock of the app's processes.
 */
interface UpdateListener {

    /**
     * The lock is held by this process.
     */
    void onUpdate();

    /**
     * Another process holds the lock; ask again later.
     */
    void onRetry();
}
