/*
 * Concrete builder that returns itself from self(), so chained TypedRequestBuilder calls keep the
 * SimpleRequestBuilder type.
 */
package com.apptimize;

class SimpleRequestBuilder extends TypedRequestBuilder<SimpleRequestBuilder> {

    private SimpleRequestBuilder() {
    }

    @Override
    protected SimpleRequestBuilder self() {
        return this;
    }

    SimpleRequestBuilder(BuilderAccess access) {
        this();
    }
}
