/*
 * Routes messages to registered log callbacks and to android.util.Log under a level threshold and
 * a debug-mode switch. Each public method is a thin wrapper that picks a level and two flags and
 * calls one of two logInternal overloads, the second also carrying a Throwable: force lets a
 * message through when debug mode is off but swaps its tag for a fixed one, and consoleOnly skips
 * the callbacks. Outside debug mode an attached exception may be cut to one frame per cause. Fixed
 * tags and per-level prefixes come from a string table filled once by the static initializer.
 */
package com.apptimize;

import android.util.Log;

/**
 * Logging to Android console.
 */
public class Logger {
    /**
     * Threshold applied only when debug mode is off: a message whose level ordinal is below this
     * one's is not printed, though callbacks still receive it.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;
    public static int count;
    public static boolean enabled;

    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        logLevel = level;
    }

    /**
     * Returns a plain Throwable copy of the exception chain in which each link keeps its message
     * and at most its top frame; the original exception classes are lost. For example, an
     * exception with 30 frames whose cause has 12 becomes a Throwable with one frame whose cause
     * also has one. Null returns null, which ends the recursion past the last cause.
     */
    private static Throwable trimStackTrace(Throwable exception) {
        if (exception == null) {
            return null;
        }

        // The cause is trimmed first so the copy can go into the constructor; recursion depth
        // equals the length of the cause chain.
        Throwable newException = new Throwable(exception.getMessage(), trimStackTrace(exception.getCause()));

        // setStackTrace is needed in both branches, since the new Throwable otherwise carries the
        // stack captured inside this method.
        if (exception.getStackTrace().length == 0) {
            newException.setStackTrace(new StackTraceElement[0]);
        } else {
            StackTraceElement[] stackTrace = new StackTraceElement[1];
            stackTrace[0] = exception.getStackTrace()[0];

            newException.setStackTrace(stackTrace);
        }

        return newException;
    }

    /**
     * Plain wrappers pass force=false and consoleOnly=false, so outside debug mode they print
     * nothing and reach no callback.
     */
    public static void debug(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debug(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, error);
    }

    public static void error(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void error(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, error);
    }

    public static void info(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void info(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, error);
    }

    public static void verbose(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warn(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warn(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, error);
    }

    /**
     * Forced wrappers log even outside debug mode, but then under the fixed tag instead of the
     * caller's.
     */
    public static void forcedDebug(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void forcedDebug(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message, error);
    }

    public static void forcedError(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void forcedError(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, error);
    }

    public static void forcedInfo(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void forcedInfo(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, error);
    }

    public static void forcedVerbose(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void forcedWarn(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void forcedWarn(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, error);
    }

    /**
     * Console wrappers skip LogCallbacks; since they are not forced, outside debug mode they print
     * nothing at all.
     */
    public static void consoleDebug(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void consoleDebug(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, error);
    }

    public static void consoleError(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void consoleError(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, error);
    }

    public static void consoleInfo(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void consoleInfo(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, error);
    }

    public static void consoleWarn(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void consoleWarn(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, error);
    }

    /**
     * Forced console wrappers print outside debug mode under the fixed tag and never reach the
     * callbacks.
     */
    public static void forcedConsoleDebug(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void forcedConsoleError(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void forcedConsoleError(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, error);
    }

    public static void forcedConsoleInfo(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void forcedConsoleVerbose(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void forcedConsoleWarn(String tag, String message){
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void forcedConsoleWarn(String tag, String message, Throwable error){
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, error);
    }

    /**
     * Steps run in a set order: the debug-mode gate, callback dispatch, the level threshold, then
     * printing with a per-level prefix. Because dispatch comes before the threshold, callbacks see
     * forced messages that the threshold keeps out of the Android log. In debug mode the caller's
     * tag is kept and every level is printed.
     */
    private static void logInternal(ApptimizeOptions.LogLevel level, boolean force, boolean consoleOnly, String tag, String message) {
        // outside debug mode only forced messages are logged, under a fixed tag
        if (!DebugMode.enabled) {
            if (force) {
                tag = strings[3];
            } else {
                return;
            }
        }

        if (!consoleOnly) {
            // callback for logs
            LogCallbacks.dispatch(level.getTag(), tag, message, null);
        }

        if (!DebugMode.enabled && logLevel.ordinal() > level.ordinal()) {
            return;
        }
        switch (level) {
            // Each level prepends its own table entry to the message; a level not listed here is
            // silently not printed.
            case VERBOSE: Log.v(tag, strings[1] + message); break;
            case DEBUG: Log.d(tag, strings[5] + message); break;
            case INFO: Log.i(tag, strings[2] + message); break;
            case WARNING: Log.w(tag, strings[4] + message); break;
            case ERROR: Log.e(tag, strings[0] + message); break;
            default: break;
        }
    }

    /**
     * Same order as the five-argument overload plus a trimming step before dispatch, so callbacks
     * and the Android log receive the same exception object. It reads different table indices for
     * the fixed tag and prefixes, so a change to the table order must update both overloads.
     */
    private static void logInternal(ApptimizeOptions.LogLevel level, boolean force, boolean consoleOnly, String tag, String message, Throwable error) {
        // outside debug mode only forced messages are logged, under a fixed tag
        if (!DebugMode.enabled) {
            if (force) {
                tag = strings[9];
            } else {
                return;
            }
        }

        // Trimming happens only outside debug mode and only while PayloadLoader.hasPending() is
        // true; otherwise the full exception is passed on.
        if (PayloadLoader.hasPending() && !DebugMode.enabled) {
            // keep only the top stack frame of the exception and each of its causes
            error = trimStackTrace(error);
        }

        if (!consoleOnly) {
            // callback for logs
            LogCallbacks.dispatch(level.getTag(), tag, message, error);
        }

        if (!DebugMode.enabled && logLevel.ordinal() > level.ordinal()) return;
        switch (level) {
            case VERBOSE: Log.v(tag, strings[11] + message, error); break;
            case DEBUG: Log.d(tag, strings[8] + message, error); break;
            case INFO: Log.i(tag, strings[7] + message, error); break;
            case WARNING: Log.w(tag, strings[6] + message, error); break;
            case ERROR: Log.e(tag, strings[10] + message, error); break;
            default: break;
        }
    }

    /**
     * Twelve entries; the first logInternal overload uses indices 0 to 5 and the second 6 to 11.
     */
    private static final String[] strings;

    // decodes the XOR-masked string table
    static {
        String[] tmp = new String[12];
        int i = 0;

        String input = "";
        int ptr = -1;

        decode:
        while (true) {
            char[] buf = input.toCharArray();
            int j = 0;
            while (j < buf.length) {
                int key;
                // Each character is XORed with one of five keys picked by its position modulo 5.
                switch (j % 5) {
                    case 0: key = 119; break;
                    case 1: key = 85; break;
                    case 2: key = 120; break;
                    case 3: key = 12; break;
                    default: key = 6; break;
                }
                buf[j] = (char) (buf[j] ^ key);
                j++;
            }
            String str = new String(buf).intern();

            // From ptr -1 the default case stores entry 0; cases 0 to 9 each store the next entry,
            // and case 10 stores entry 11 and ends the loop, filling all twelve slots.
            switch (ptr) {
                case 0: tmp[i] = str; input = ""; ptr = 1; ++i; break;
                case 1: tmp[i] = str; input = ""; ptr = 2; ++i; break;
                case 2: tmp[i] = str; input = ""; ptr = 3; ++i; break;
                case 3: tmp[i] = str; input = ""; ptr = 4; ++i; break;
                case 4: tmp[i] = str; input = ""; ptr = 5; ++i; break;
                case 5: tmp[i] = str; input = ""; ptr = 6; ++i; break;
                case 6: tmp[i] = str; input = ""; ptr = 7; ++i; break;
                case 7: tmp[i] = str; input = ""; ptr = 8; ++i; break;
                case 8: tmp[i] = str; input = ""; ptr = 9; ++i; break;
                case 9: tmp[i] = str; input = ""; ptr = 10; ++i; break;
                case 10: tmp[i] = str; break decode;
                default: tmp[i] = str; input = ""; ptr = 0; ++i; break;
            }
        }
        strings = tmp;
    }
}
