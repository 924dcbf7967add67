package com.apptimize;

/**
 * Thrown for an invalid configuration property.
 */
public class ConfigurationException extends ApptimizeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
