package com.apptimize;

/**
 * Sends the calls that change a store, and the store's checksum, to the app's other processes.
 */
class ProxyHook {
    private final ConfigStore runtime;
    private final String key;
    private final RegisteredStore entry;

    ProxyHook(ConfigStore runtime, String key, RegisteredStore entry) {
        this.runtime = runtime;
        this.key = key;
        this.entry = entry;
    }

    /**
     * Sends a call made on the store, with the store's checksum after it. A call that is itself
     * being replayed from another process is not sent again.
     */
    void invoke(String name, long checksum, Object... args) {
        if (entry.isReplaying()) {
            return;
        }
        runtime.getSink().recordEvent(key, name, checksum, args);
    }

    /**
     * Publishes the store's checksum once its state has been saved.
     */
    void reportChecksum(long checksum) {
        runtime.publish(key, checksum);
    }
}
