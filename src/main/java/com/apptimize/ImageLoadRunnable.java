/*
 * Runnable that starts loading the task's URL through the task's image loader and passes it a new
 * ImageLoadCallback.
 */
package com.apptimize;

class ImageLoadRunnable implements Runnable {

    final ImageLoadTask task;

    @Override
    public void run() {
        task.imageLoader.load(task.url, new ImageLoadCallback(this));
    }

    ImageLoadRunnable(ImageLoadTask task) {
        this.task = task;
    }
}
