package com.apptimize;

/**
 * Verbose trace of the live session: messages, values and view changes.
 */
class ViewLogger {
    private static final String TAG = ViewLogger.class.getSimpleName();

    // whether a live session is connected
    private static boolean connected;

    static void log(String message) {
        Logger.verbose(TAG, message);
    }

    static void log(String message, Object value) {
        Logger.verbose(TAG, message + value);
    }

    static void onConnected() {
        connected = true;
        Logger.verbose(TAG, String.valueOf(connected));
    }

    static void onClosed() {
        connected = false;
        Logger.verbose(TAG, String.valueOf(connected));
    }
}
