package com.apptimize;

/**
 * Build-time guard flags read by loops and branches across the library.
 */
class BuildFlags {
    public static boolean active;
    public static boolean enabled;
    public static boolean debug;
    public static boolean debugFlag;
    public static boolean singlePass;
}
