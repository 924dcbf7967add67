/*
 * Runs the callbacks an image loader has queued under one batch number, taking them out of the
 * loader's shared pending map.
 */
package com.apptimize;

import java.util.List;

class BatchRunner implements Runnable {
    final int batchNumber;
    final ImageLoader imageLoader;

    BatchRunner(final ImageLoader imageLoader, final int batchNumber) {
        this.imageLoader = imageLoader;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        boolean dbg = ImageLoader.isDebug;
        // Removing the list rather than reading it means a batch's callbacks are taken at most
        // once; an unknown batch yields null and nothing runs.
        List<Runnable> callbacks = imageLoader.pendingCallbacks.remove(batchNumber);
        if (callbacks != null) {
            for (Runnable callback : callbacks) {
                callback.run();
                if (dbg) break;
            }
        }
    }
}
