package com.apptimize;

/**
 * One item a visual change carries for the views its path reaches.
 */
public interface Criterion {
    String getKey();
}
