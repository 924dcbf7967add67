package com.apptimize;

import java.net.URI;

/**
 * Asks the server for the image at a URI; the image arrives as a server message.
 */
class UriUploadTask implements Runnable {
    final SnapshotReporter reporter;
    final URI uri;

    UriUploadTask(SnapshotReporter reporter, URI uri) {
        this.reporter = reporter;
        this.uri = uri;
    }

    @Override
    public void run() {
        reporter.sendMessage(uri.toString());
    }
}
