package com.apptimize;

class ImageLoadRunnable implements Runnable {

    final ImageLoadTask parent;

    @Override
    public void run() {
        parent.this$1.this$0.imageLoader.load(parent.val$url, new ImageLoadCallback(ImageLoadRunnable.this));
    }

    ImageLoadRunnable(ImageLoadTask parent) {
        this.parent = parent;
    }
}
