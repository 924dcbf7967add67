/*
 * Request builder base that also records an int size; build hands the builder to SizedRequest, and
 * getSize exposes the size to package code.
 */
package com.apptimize;

public abstract class ParamBuilder<T extends ParamBuilder<T>> extends AbstractRequestBuilder<T, SizedRequest> {

    private int size;

    public T setSize(int size) {
        this.size = size;
        return self();
    }

    @Override
    public SizedRequest build() {
        return new SizedRequest(this);
    }

    static int getSize(ParamBuilder builder) {
        return builder.size;
    }
}
