package com.apptimize;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> extends BaseRequestBuilder2<T, BasicRequest> {
    @Override
    public BasicRequest build() {
        return new BasicRequest(this);
    }
}
