package com.apptimize;

class SchedulerRegistrar implements Runnable {
    final SnapshotReporter reporter;
    final EventScheduler scheduler;

    SchedulerRegistrar(SnapshotReporter reporter, EventScheduler scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    // interface Runnable

    @Override
    public void run() {
        this.scheduler.addActivityCallback(new ActivityListener(this));
    }
}
