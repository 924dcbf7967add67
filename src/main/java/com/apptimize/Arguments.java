package com.apptimize;

import java.io.Serializable;

/**
 * Checks the arguments of a call before they are sent to another process.
 */
class Arguments {

    /**
     * @throws IllegalArgumentException If an argument cannot be sent to another process
     */
    static void validate(Object[] args) {
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }
}
