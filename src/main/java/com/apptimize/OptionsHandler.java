package com.apptimize;

/**
 * Takes the options metadata carries.
 */
interface OptionsHandler {
    void handle(Options options);
}
