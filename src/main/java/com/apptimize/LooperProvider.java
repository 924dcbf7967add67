package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The background thread on which the messages between the app's processes are handled.
 */
class LooperProvider {
    private static LooperProvider instance;

    private final HandlerThread thread;

    private LooperProvider() {
        thread = new HandlerThread(LooperProvider.class.getSimpleName());
        thread.start();
    }

    static synchronized LooperProvider getInstance() {
        if (instance == null || !instance.thread.isAlive()) {
            instance = new LooperProvider();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
