package com.apptimize;

/**
 * A request of a given size.
 */
public class SizedRequest {
    public final int size;

    SizedRequest(ParamBuilder<?> builder) {
        this.size = ParamBuilder.getSize(builder);
    }
}
