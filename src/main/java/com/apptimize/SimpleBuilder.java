/*
 * Concrete TypedBuilder whose self returns this; the package constructor ignores its BuilderAccess
 * argument.
 */
package com.apptimize;

class SimpleBuilder extends TypedBuilder<SimpleBuilder> {

    private SimpleBuilder() {
    }

    @Override
    protected SimpleBuilder self() {
        return this;
    }

    SimpleBuilder(BuilderAccess access) {
        this();
    }
}
