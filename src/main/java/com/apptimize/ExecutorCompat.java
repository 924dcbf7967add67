package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Thread pool calls that are not on every platform version.
 */
class ExecutorCompat {
    static void allowCoreThreadTimeOut(ThreadPoolExecutor executor, boolean value) {
        executor.allowCoreThreadTimeOut(value);
    }
}
