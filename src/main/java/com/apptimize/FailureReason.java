package com.apptimize;

/**
 * Why the library waited for metadata; logged when the wait runs out.
 */
enum FailureReason {
    DEFAULT,
    testRun;

    String getMessage() {
        return name();
    }
}
