package com.apptimize;

/**
 * Configuration that carries options and hands them to a registered callback.
 */
public abstract class CallbackConfig extends BaseConfig implements MetaData {
    private final Options options;

    protected CallbackConfig(Options options) {
        this.options = options;
    }

    void register(CallbackWrapper callback) {
        if (options != null) {
            callback.onOptions(options);
        }
    }
}
