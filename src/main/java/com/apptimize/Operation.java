package com.apptimize;

/**
 * A dispatch waiting for its target: the metadata and the payload to run after it.
 */
final class Operation<M extends MetaData, R extends Runnable> {
    final M metaData;
    final R payload;

    Operation(M metaData, R payload) {
        this.metaData = metaData;
        this.payload = payload;
    }
}
