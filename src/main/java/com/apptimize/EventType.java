package com.apptimize;

/**
 * Scopes of the attributes used for targeting: set by the app, set for the user, or from the configuration.
 */
public enum EventType {
    APP,
    USER,
    CONFIG
}
