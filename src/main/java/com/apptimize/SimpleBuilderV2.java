package com.apptimize;

class SimpleBuilderV2 extends TypedRequestBuilder<SimpleBuilderV2> {

    private SimpleBuilderV2() {
    }

    @Override
    protected SimpleBuilderV2 self() {
        return this;
    }

    SimpleBuilderV2(BuilderAccess access) {
        this();
    }
}
