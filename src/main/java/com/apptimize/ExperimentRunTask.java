/*
 * Captures a variant and a first-run flag so that owner.fireRunListener is invoked by whichever
 * thread later runs this Runnable.
 */
package com.apptimize;

final class ExperimentRunTask implements Runnable {
    final ExperimentManager owner;
    final AbVariant abVariant;
    final boolean firstRun;

    ExperimentRunTask(ExperimentManager owner, AbVariant abVariant, boolean firstRun) {
        this.owner = owner;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }
    public void run() {
        owner.fireRunListener(abVariant, firstRun);
    }
}
