package com.apptimize;

/**
 * A request builder whose setters return the builder itself.
 */
abstract class TypedRequestBuilder<T> {

    protected abstract T self();
}
