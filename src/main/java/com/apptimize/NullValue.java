package com.apptimize;

/**
 * Marks a property set to null.
 */
public final class NullValue {
    @Override
    public boolean equals(Object other) {
        return other instanceof NullValue;
    }

    @Override
    public int hashCode() {
        return NullValue.class.hashCode();
    }
}
