package com.apptimize;

/**
 * Registered with a source, which hands it a callback to reach that source.
 */
interface Listener<T> {
    void register(T callback);
}
