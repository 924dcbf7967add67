/*
 * Runs tasks so that a RuntimeException is logged under a tag instead of escaping. execute does
 * this on the calling thread, and post wraps the task in an instance that is queued on a Handler
 * and does the same when the Handler runs it.
 */
package com.apptimize;

import android.os.Handler;

/**
 * Runs library tasks so that a failing task is logged instead of ending its thread.
 */
class HookExecutor implements Runnable {
    static boolean enabled;

    private static final String TAG = HookExecutor.class.getSimpleName();

    private final String tag;
    private final Runnable task;

    private HookExecutor(String tag, Runnable task) {
        this.tag = tag;
        this.task = task;
    }

    static void execute(String tag, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.forcedError(tag, String.valueOf(e), e);
        }
    }

    static void post(Handler handler, Runnable task) {
        handler.post(new HookExecutor(TAG, task));
    }

    @Override
    public void run() {
        execute(tag, task);
    }
}
