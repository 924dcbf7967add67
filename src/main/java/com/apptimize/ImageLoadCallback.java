package com.apptimize;

/**
 * Runs once the image of an {@link ImageLoadRunnable} has been loaded.
 */
class ImageLoadCallback implements Runnable {
    final ImageLoadRunnable runnable;

    ImageLoadCallback(ImageLoadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // nop
    }
}
