package com.apptimize;

/**
 * Guard counter read by the binding registry.
 */
class Counter {
    public static int value;
}
