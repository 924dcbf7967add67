package com.apptimize;

/**
 * Root of the request builders: setters return the builder itself, and {@link #build()}
 * makes the request.
 *
 * @param <T>  the builder's own type
 * @param <R>  the request it builds
 */
public abstract class AbstractRequestBuilder<T extends AbstractRequestBuilder<T, R>, R> {

    protected abstract T self();

    public abstract R build();
}
