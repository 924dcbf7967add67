/*
 * Chainable builder for a request's timeout and retry delay, both in milliseconds and 0 until set,
 * passed whole to the TimedRequest constructor on build.
 */
package com.apptimize;

public abstract class TimedRequestBuilder<T extends TimedRequestBuilder<T>> extends AbstractRequestBuilder<T, TimedRequest> {
    long timeoutMs;
    long retryDelayMs;

    public T setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return self();
    }

    public T setRetryDelayMs(long retryDelayMs) {
        this.retryDelayMs = retryDelayMs;
        return self();
    }

    @Override
    public TimedRequest build() {
        return new TimedRequest(this);
    }
}
