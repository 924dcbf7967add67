package com.apptimize;

/**
 * Run when a process's copy of a store disagrees with another's: reloads the saved state.
 */
class SyncConflictTask implements Runnable {
    private final ConfigStore runtime;
    private final String key;

    SyncConflictTask(ConfigStore runtime, String key) {
        this.runtime = runtime;
        this.key = key;
    }

    @Override
    public void run() {
        runtime.getEntry(key).getState().sync();
    }
}
