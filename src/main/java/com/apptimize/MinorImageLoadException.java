package com.apptimize;

/**
 * An image failure that is only worth logging in verbose mode.
 */
public class MinorImageLoadException extends ImageLoadException {
    public MinorImageLoadException(String message) {
        super(message);
    }
}
