package com.apptimize;

class ImageLoadRunnable implements Runnable {

    final ImageLoadTask parent;

    @Override
    public void run() {
        parent.imageLoader.load(parent.url, new ImageLoadCallback(ImageLoadRunnable.this));
    }

    ImageLoadRunnable(ImageLoadTask parent) {
        this.parent = parent;
    }
}
