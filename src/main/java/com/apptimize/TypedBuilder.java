package com.apptimize;

/**
 * A builder whose setters return the builder itself.
 */
abstract class TypedBuilder<T> {

    protected abstract T self();
}
