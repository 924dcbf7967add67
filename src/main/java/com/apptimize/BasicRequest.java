package com.apptimize;

/**
 * A request with no settings of its own.
 */
public class BasicRequest {

    BasicRequest(BaseRequestBuilder<?> builder) {
    }
}
