package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Callback that stores a loaded value in a reference.
 */
class ReferenceUpdater {
    private final AtomicReference<String> reference;

    ReferenceUpdater(AtomicReference<String> reference) {
        this.reference = reference;
    }

    void update(String value) {
        reference.set(value);
    }
}
