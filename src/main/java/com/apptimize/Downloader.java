/*
 * Loads images on an executor for the image loader. Each request first decodes bytes from the disk
 * cache. When nothing usable is cached and the network is available, it fetches the URI over HTTP
 * and caches bytes that decode. The bitmap or the failure goes to the bridge, tagged with the
 * caller's generation.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Fetches images over HTTP(S) into the disk cache, off the calling thread.
 */
class Downloader {
    private static final String TAG = Downloader.class.getSimpleName();

    private final DownloadBridge bridge;
    private final ExecutorService executor;
    private final OfflineController offlineController;
    private final DiskCache diskCache;

    Downloader(DownloadBridge bridge, Context context, ExecutorService executor,
               OfflineController offlineController, DiskCache diskCache) {
        this.bridge = bridge;
        this.executor = executor;
        this.offlineController = offlineController;
        this.diskCache = diskCache;
    }

    /**
     * Loads the image from the disk cache or the network and reports it to the bridge.
     */
    void download(final URI uri, final int generation) {
        // download returns at once, and the bridge is called from an executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmap(uri);
                // When offline with nothing cached, the request fails without touching the
                // network. A cached file that fails to decode also leads to a fetch.
                if (bitmap == null && !offlineController.isNetworkUnavailable()) {
                    bitmap = fetch(uri);
                }
                if (bitmap != null) {
                    bridge.onLoaded(uri, bitmap, generation);
                } else {
                    bridge.onFailed(uri, generation);
                }
            }
        });
    }

    /**
     * @return the cached image, or null when it isn't on disk
     */
    Bitmap getBitmap(URI uri) {
        byte[] bytes = diskCache.load(uri);
        // decodeByteArray returns null for undecodable bytes, which download treats like a cache
        // miss.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private Bitmap fetch(URI uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            // Any status other than 200 counts as a failure, and nothing is cached.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.forcedWarn(TAG, connection.getResponseCode() + " " + uri);
                return null;
            }
            byte[] bytes = HttpClient.readAll(connection.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Only bytes that decode are cached. An IOException from the write lands in the catch,
            // so the decoded bitmap is dropped too and the request fails.
            if (bitmap != null) {
                diskCache.store(uri, bytes);
            }
            return bitmap;
        } catch (IOException e) {
            Logger.forcedWarn(TAG, uri.toString(), e);
            return null;
        } finally {
            // Runs on every path, including the early return and caught exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
