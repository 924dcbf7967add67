/*
 * Request builder base whose build step wraps the builder in a BasicRequest.
 */
package com.apptimize;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> extends AbstractRequestBuilder<T, BasicRequest> {
    @Override
    public BasicRequest build() {
        return new BasicRequest(this);
    }
}
