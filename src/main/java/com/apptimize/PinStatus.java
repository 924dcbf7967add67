/*
 * Two states, pinned or unpinned, with no data or behavior attached.
 */
package com.apptimize;

public enum PinStatus {
    PINNED, UNPINNED
}
