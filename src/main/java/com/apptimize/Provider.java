package com.apptimize;

/**
 * Supplies an instance of a type.
 */
interface Provider<T> {
    T get();
}
