package com.apptimize;

/**
 * Hands the library's log messages to a listener the app sets.
 */
class LogCallbacks {

    /**
     * Receives each logged message with the tag of its level.
     */
    interface Listener {
        void onLog(String levelTag, String tag, String message, Throwable error);
    }

    static volatile Listener listener;

    static void dispatch(String levelTag, String tag, String message, Throwable error) {
        Listener current = listener;
        if (current != null) {
            current.onLog(levelTag, tag, message, error);
        }
    }
}
