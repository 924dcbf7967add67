package com.apptimize;

/**
 * A listener that a {@link ServerManager} hands to a source; it remembers that source.
 */
abstract class ManagedListener {
    final ServerManager manager;
    // The source this listener is registered with
    Object source;

    ManagedListener(ServerManager manager) {
        this.manager = manager;
    }
}
