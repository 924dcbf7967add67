/*
 * A two-state enum, OVERRIDDEN or NOT_OVERRIDDEN.
 */
package com.apptimize;

public enum OverrideStatus {
    OVERRIDDEN, NOT_OVERRIDDEN
}
