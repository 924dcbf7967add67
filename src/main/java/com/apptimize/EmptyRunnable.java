/*
 * Runnable whose run method does nothing, holding only an ImageLoader reference.
 */
package com.apptimize;

class EmptyRunnable implements Runnable {

    final ImageLoader loader;

    EmptyRunnable(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // nop
    }
}
