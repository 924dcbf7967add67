package com.apptimize;

/**
 * Passes options from a configuration on to a builder callback.
 */
class CallbackWrapper {
    private final BuilderCallback callback;

    CallbackWrapper(BuilderCallback callback) {
        this.callback = callback;
    }

    void onOptions(Options options) {
        callback.onOptions(options);
    }
}
