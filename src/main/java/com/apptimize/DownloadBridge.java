package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands the downloader's results back to the image loader.
 */
class DownloadBridge {
    final ImageLoader loader;

    DownloadBridge(ImageLoader loader) {
        this.loader = loader;
    }

    void onLoaded(URI uri, Bitmap bitmap, int generation) {
        loader.deliver(uri, bitmap, generation);
    }

    void onFailed(URI uri, int generation) {
        loader.fail(uri, generation);
    }
}
