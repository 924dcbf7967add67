package com.apptimize;

/**
 * Supplies a value when asked.
 *
 * @param <T> The type of the value
 */
interface ValueSupplier<T> {
    T get();
}
