/*
 * Holds batching limits set through chainable setters and passes itself to the BatchRequest
 * constructor on build; unset limits stay 0.
 */
package com.apptimize;

public abstract class BatchRequestBuilder<T extends BatchRequestBuilder<T>> extends AbstractRequestBuilder<T, BatchRequest> {
    long maxBytes;
    long windowMs;
    long maxCount;

    /**
     * Returns self() so calls keep chaining with the concrete subclass type.
     */
    public T setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
        return self();
    }

    public T setWindowMs(long windowMs) {
        this.windowMs = windowMs;
        return self();
    }

    public T setMaxCount(long maxCount) {
        this.maxCount = maxCount;
        return self();
    }

    @Override
    public BatchRequest build() {
        return new BatchRequest(this);
    }
}
