package com.apptimize;

/**
 * Run when a process's copy of a store disagrees with another's: reloads the saved state.
 */
class SyncConflictTask implements Runnable {
    private final ConfigStore store;
    private final String key;

    SyncConflictTask(ConfigStore store, String key) {
        this.store = store;
        this.key = key;
    }

    @Override
    public void run() {
        store.getEntry(key).getState().sync();
    }
}
