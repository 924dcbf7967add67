package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs which method wrote a view property that carries an override.
 */
class OverrideLogger {
    static void log(ViewBinding<?, ?, ?> origin, Method field) {
        Logger.verbose(origin.getName(), String.valueOf(field));
    }
}
