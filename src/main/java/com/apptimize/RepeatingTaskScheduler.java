package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules repeating executions of a Runnable.
 */
public class RepeatingTaskScheduler {

    // fields set at construction
    private final Runnable wrappedTask;
    private final ScheduledExecutorService executor;

    // extra fields set at construction
    long lastRunMillis;

    // fields that cannot change after cancel
    private boolean cancelled;

    // other mutable fields
    private ScheduledFuture<?> scheduledTask;
    private boolean pendingFirstRun;
    private long intervalMillis;

    // true until start() first schedules the task
    private boolean suspended = true;

    RepeatingTaskScheduler(final ScheduledExecutorService executor,
            Runnable task, Long lastRunMillis) {
        this.wrappedTask = new ScheduledTaskWrapper(this, task);
        this.executor = executor;
        if (lastRunMillis != null) {
            this.lastRunMillis = lastRunMillis;
        }
    }

    /**
     * Cancels all current and future invocations of this scheduler's underlying task.
     * If the task is currently running, this allows it to finish.
     *
     * After a call to {@code cancel}, all further calls to this
     * RepeatingTaskScheduler's methods have no effect.
     */
    public synchronized void cancel() {

        if (cancelled) {
            return;
        }

        cancelScheduled();

        cancelled = true;
    }

    /**
     * Starts scheduling the task, unless cancelled or already started.
     */
    public synchronized void start() {

        if (cancelled || !suspended) {
            return;
        }

        cancelScheduled();
        schedule();

        suspended = false;
    }

    /**
     * Makes the next scheduling run the task without delay, and reschedules
     * at once if scheduling has started.
     * Multiple calls to {@code wake} are coalesced.
     */
    public synchronized void wake() {

        if (cancelled) {
            return;
        }

        pendingFirstRun = true;

        // not started yet, nothing to reschedule
        if (suspended) {
            return;
        }

        cancelScheduled();
        schedule();
    }

    public synchronized void setInterval(long intervalMillis) {

        if (cancelled) {
            return;
        }

        this.intervalMillis = intervalMillis;

        // not started yet, nothing to reschedule
        if (suspended) {
            return;
        }

        cancelScheduled();
        schedule();
    }

    // this method must be called with an enclosing synchronized block
    private void cancelScheduled() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    // this method must be called with an enclosing synchronized block
    private void schedule() {
        long delay = 0;

        if (!pendingFirstRun || HookExecutor.enabled) {
            delay = intervalMillis - (System.currentTimeMillis() - lastRunMillis);
            if (delay < 0) {
                delay = 0;
            }
            if (delay > intervalMillis) {
                delay = intervalMillis;
            }
        }

        pendingFirstRun = false;

        scheduledTask = executor.scheduleWithFixedDelay(
                wrappedTask, delay, intervalMillis, TimeUnit.MILLISECONDS);
    }
}
