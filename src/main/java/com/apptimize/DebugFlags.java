/*
 * Holds a single static boolean, false unless set elsewhere.
 */
package com.apptimize;

class DebugFlags {
    public static boolean flag;
}
