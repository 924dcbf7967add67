package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once after a delay; made by {@link DelayerFactory}.
 */
public class Delayer implements Runnable, MessageSender {
    private final ScheduledExecutorService executor;
    private final Runnable task;
    private ScheduledFuture<?> pending;

    Delayer(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    /**
     * Runs the task after the delay, unless a run is already pending.
     */
    public synchronized void schedule(long delayMillis) {
        if (pending == null) {
            pending = executor.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels a pending run and runs the task after the delay.
     */
    public synchronized void reschedule(long delayMillis) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = executor.schedule(this, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void retryAfter(long seconds) {
        reschedule(TimeUnit.SECONDS.toMillis(seconds));
    }

    @Override
    public void run() {
        synchronized (this) {
            pending = null;
        }
        task.run();
    }
}
