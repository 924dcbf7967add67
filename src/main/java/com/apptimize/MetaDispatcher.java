package com.apptimize;

/**
 * A pre-processor of metadata: does its work on the metadata, then runs the payload.
 */
interface MetaDispatcher {
    void dispatchAsync(MetaData metaData, Runnable payload);

    void dispatchSync(MetaData metaData, Runnable payload);
}
