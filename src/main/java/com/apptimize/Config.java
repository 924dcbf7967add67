package com.apptimize;

/**
 * Build switches of the library.
 */
class Config {
    static boolean alwaysEnabled;
    static boolean verbose;
}
