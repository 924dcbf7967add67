/*
 * Hands the waiting activity listeners the expected activity; the scheduler skips this once
 * another activity is current.
 */
package com.apptimize;

class ExpectedActivityCheck implements Runnable {
    final ExpectedActivityRunnable runnable;

    ExpectedActivityCheck(ExpectedActivityRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.scheduler.dispatchActivity(runnable.expectedActivity);
    }
}
