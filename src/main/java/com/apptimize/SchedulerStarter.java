/*
 * When run, hands the scheduler a StartSchedulerTask built on this object, which gives that task
 * reach to reporter and scheduler.
 */
package com.apptimize;

class SchedulerStarter implements Runnable {
    final SnapshotReporter reporter;
    final EventScheduler scheduler;

    SchedulerStarter(SnapshotReporter reporter, EventScheduler scheduler) {
        this.reporter = reporter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.schedule(new StartSchedulerTask(this));
    }
}
