package com.apptimize;

/**
 * Thrown when the library cannot use its input: bad configuration, metadata or properties.
 */
public class ApptimizeException extends RuntimeException {

    public ApptimizeException(String message) {
        super(message);
    }
}
