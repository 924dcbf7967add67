package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The executors the library posts its work to.
 */
class ExecutorHolder {
    // background work, one thread per core and one more
    static final ExecutorService executor = new CpuThreadPoolProvider().get();

    // app callbacks, one at a time in order
    static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    // delayed work
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
}
