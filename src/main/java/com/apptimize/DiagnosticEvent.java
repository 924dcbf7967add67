package com.apptimize;

/**
 * Kinds of the library's internal diagnostic events, reported through {@link ContextOwner}.
 */
public enum DiagnosticEvent {
    SNAPSHOT_RECOVERED,
    CACHED_PAYLOAD,
    NOT_LOADED,
    DEBUG_CERTIFICATE_MISMATCH,
    PROPERTY_COMMAND_FAILED,
    INVALID_EVENT_JSON,
    LIVE_VIEW_CONTAINER,
    SYNC_CONFLICT,
    checkMismatch,
    TYPE_MISMATCH
}
