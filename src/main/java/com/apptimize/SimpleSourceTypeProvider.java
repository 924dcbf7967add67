package com.apptimize;

/**
 * A source type named by its class.
 */
public class SimpleSourceTypeProvider<S> extends SourceTypeProvider<S> {
    public SimpleSourceTypeProvider(Class<S> type) {
        super(type.getSimpleName(), type);
    }
}
