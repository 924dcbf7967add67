package com.apptimize;

/**
 * Thrown when a drawable can't be given a JSON form.
 */
public class SerializationException extends ImageLoadException {
    public SerializationException(String message) {
        super(message);
    }
}
