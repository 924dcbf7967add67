package com.apptimize;

/**
 * Thrown when the screen of an activity or window cannot be captured.
 */
class CaptureException extends RuntimeException {
    CaptureException(String message) {
        super(message);
    }
}
