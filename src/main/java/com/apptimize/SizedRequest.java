package com.apptimize;

/**
 * A request of a given size.
 */
public class SizedRequest {
    public final int size;

    SizedRequest(ParamBuilder<?> builder) {
        this.size = ParamBuilder._access$2600(builder);
    }
}
