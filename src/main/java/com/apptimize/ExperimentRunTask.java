package com.apptimize;

final class ExperimentRunTask implements Runnable {
    final AttributeUpdater owner;
    final AbVariant abVariant;
    final boolean firstRun;

    ExperimentRunTask(AttributeUpdater updater, AbVariant abVariant, boolean firstRun) {
        this.owner = updater;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }
    public void run() {
        AttributeUpdater.access$1400(owner, abVariant, firstRun);
    }
}
