package com.apptimize;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/**
 * Keeps downloaded image bytes in the app's cache directory, one file per URI,
 * so they are served again after a restart.
 */
class DiskCache {
    private static final String TAG = DiskCache.class.getSimpleName();
    /**
     * Total size the cache is trimmed to once a load completes
     */
    static final long MAX_BYTES = 8 * 1024 * 1024;

    final ImageLoader loader;

    DiskCache(ImageLoader loader) {
        this.loader = loader;
    }

    private File directory() {
        File dir = new File(loader.appContext.getCacheDir(), ImageLoader.TAG);
        dir.mkdirs();
        return dir;
    }

    private File fileFor(URI uri) {
        return new File(directory(), UUID.nameUUIDFromBytes(uri.toString().getBytes()).toString());
    }

    synchronized void store(URI uri, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(fileFor(uri));
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * @return the stored bytes, or null when the URI isn't cached
     */
    synchronized byte[] load(URI uri) {
        File file = fileFor(uri);
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.forcedWarn(TAG, uri.toString(), e);
            return null;
        }
        return bytes;
    }

    /**
     * Marks the URI as recently used so that trimming keeps it.
     */
    synchronized void markUsed(URI uri) {
        File file = fileFor(uri);
        if (file.isFile()) {
            file.setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Trims the least recently used files once the cache grows past its size.
     */
    synchronized void onLoadComplete() {
        File[] files = directory().listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > MAX_BYTES) {
                file.delete();
            }
        }
    }
}
