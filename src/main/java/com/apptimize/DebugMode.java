package com.apptimize;

/**
 * Internal debug mode: when enabled, every message is logged under its own tag.
 */
class DebugMode {
    public static boolean enabled;
}
