package com.apptimize;

/**
 * A request that batches up to maxCount items or maxBytes bytes within windowMs.
 */
public class BatchRequest {
    public final long maxBytes;
    public final long windowMs;
    public final long maxCount;

    BatchRequest(BatchRequestBuilder<?> builder) {
        this.maxBytes = builder.maxBytes;
        this.windowMs = builder.windowMs;
        this.maxCount = builder.maxCount;
    }
}
