/*
 * Holds one package-wide static boolean, false until code sets it.
 */
package com.apptimize;

class SdkFlags {
    static boolean active;
}
