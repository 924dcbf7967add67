/*
 * Builds a thread pool with a fixed size of one more thread than the CPU core count and an
 * unbounded queue, and lets idle threads expire after 60 seconds where the platform supports it.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class CpuThreadPoolProvider implements Provider<ThreadPoolExecutor> {

    @Override
    public ThreadPoolExecutor get() {

        // With 4 cores the pool runs 5 threads. Because the LinkedBlockingQueue is unbounded, the
        // pool never grows past its core size and extra tasks wait in the queue.
        final int cores = Runtime.getRuntime().availableProcessors();

        // create a thread pool with one thread more than the number of cores
        final ThreadPoolExecutor result = new ThreadPoolExecutor(
                cores + 1,
                cores + 1,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Core-thread timeout is set only above API level 8; on older versions the threads stay
        // alive.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ExecutorCompat.allowCoreThreadTimeOut(result, true);
        }
        return result;
    }
}
