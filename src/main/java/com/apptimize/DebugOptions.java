package com.apptimize;

/**
 * Switches for verbose diagnostics of view overrides.
 */
class DebugOptions {
    public static boolean verbose;
}
