package com.apptimize;

/**
 * Forwards a call to the app's other processes, where the process whose runtime is available runs it.
 */
class ReflectionHook {
    private final ConfigStore runtime;
    private final String key;
    private final RegisteredStore entry;

    ReflectionHook(ConfigStore runtime, String key, RegisteredStore entry) {
        this.runtime = runtime;
        this.key = key;
        this.entry = entry;
    }

    void invoke(String name, Object... args) {
        if (entry.isReplaying()) {
            return;
        }
        runtime.getSink().recordBreadcrumb(key, name, 0, args);
    }
}
