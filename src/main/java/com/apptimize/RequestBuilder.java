/*
 * Concrete request builder; self returns this, so chained setters keep the RequestBuilder type.
 */
package com.apptimize;

public class RequestBuilder extends BaseRequestBuilder<RequestBuilder> {

    @Override
    public RequestBuilder self() {
        return this;
    }
}
