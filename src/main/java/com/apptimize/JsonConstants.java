package com.apptimize;

/**
 * Constants shared by the JSON helpers.
 */
class JsonConstants {
    static final String TAG = JsonConstants.class.getSimpleName();
}
