package com.apptimize;

/**
 * A request that times out after timeoutMs and is retried after retryDelayMs.
 */
public class TimedRequest {
    public final long timeoutMs;
    public final long retryDelayMs;

    TimedRequest(TimedRequestBuilder<?> builder) {
        this.timeoutMs = builder.timeoutMs;
        this.retryDelayMs = builder.retryDelayMs;
    }
}
