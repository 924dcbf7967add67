package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pairs the device with the dashboard through the callback, off the caller's thread.
 */
class ConfigFetchTask implements Runnable {
    private final String code;
    private final InstantUpdateCallback callback;
    private final AtomicBoolean paired;

    ConfigFetchTask(String code, InstantUpdateCallback callback, Context context, ExecutionContext executionContext, AtomicBoolean paired) {
        this.code = code;
        this.callback = callback;
        this.paired = paired;
    }

    @Override
    public void run() {
        paired.set(callback.onPairingCode(code));
    }
}
