package com.apptimize;

/**
 * Runs the task of a {@link RepeatingTaskScheduler}, noting when it ran; a failing
 * run is logged so that the repeating schedule goes on.
 */
class ScheduledTaskWrapper implements Runnable {
    private static final String TAG = ScheduledTaskWrapper.class.getSimpleName();

    final RepeatingTaskScheduler scheduler;
    final Runnable task;

    ScheduledTaskWrapper(RepeatingTaskScheduler scheduler, Runnable task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (scheduler) {
            scheduler.lastRunMillis = System.currentTimeMillis();
        }
        try {
            task.run();
        } catch (Throwable t) {
            Logger.forcedError(TAG, String.valueOf(t), t);
        }
    }
}
