package com.apptimize;

/**
 * A code-block test: subclass it with a {@link #baseline()} and one public no-argument
 * method per variant; the library runs the method of the variant this device is in.
 */
public abstract class ApptimizeTest {

    /**
     * The original code, run when no variant applies.
     */
    public abstract void baseline();
}
