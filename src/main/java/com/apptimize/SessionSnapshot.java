package com.apptimize;

import java.net.URI;

/**
 * The state of a raw web socket at one moment: where it connects and whether it is open.
 */
public class SessionSnapshot {
    public final URI uri;
    public final boolean open;

    SessionSnapshot(URI uri, boolean open) {
        this.uri = uri;
        this.open = open;
    }
}
