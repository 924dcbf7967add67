package com.apptimize;

class ExpectedActivityCheck implements Runnable {
    final ExpectedActivityRunnable outer;

    ExpectedActivityCheck(ExpectedActivityRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.scheduler.dispatchActivity(outer.expectedActivity);
    }
}
