package com.apptimize;

/**
 * Thrown when a configuration or rule cannot be read or used.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
