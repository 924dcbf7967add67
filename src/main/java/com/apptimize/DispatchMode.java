package com.apptimize;

/**
 * How a pre-processor runs: ASYNC drops the payload when it cannot do its work, SYNC runs it anyway,
 * QUEUED runs work that waited for its target.
 */
enum DispatchMode {
    SYNC,
    ASYNC,
    QUEUED
}
