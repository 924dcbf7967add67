package com.apptimize;

/**
 * Thrown when an image value can't be read, written or resolved.
 */
public class ImageLoadException extends RuntimeException {
    public ImageLoadException(String message) {
        super(message);
    }
}
