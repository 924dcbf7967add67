/*
 * Holds one static boolean, debugFlag, in a class with no instances.
 */
package com.apptimize;

final class DrawableFlags {
    static boolean debugFlag;

    private DrawableFlags() {}
}
