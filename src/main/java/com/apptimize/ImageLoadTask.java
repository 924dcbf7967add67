package com.apptimize;

/**
 * A request to load one image URL through the image loader.
 */
class ImageLoadTask {
    final ImageLoader imageLoader;
    final String url;

    ImageLoadTask(ImageLoader imageLoader, String url) {
        this.imageLoader = imageLoader;
        this.url = url;
    }
}
