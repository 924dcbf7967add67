package com.apptimize;

/**
 * Thrown when a screenshot message cannot be built.
 */
class AbortException extends Exception {
    AbortException(SnapshotReporter reporter) {
    }
}
