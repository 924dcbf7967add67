/*
 * Wraps a reset of one AdapterViewNode as a Runnable; run calls only reset on the node and does
 * not touch the stored owner tracker.
 */
package com.apptimize;

/**
 * Forwards a reset call to an AdapterViewNode.
 */
class AdapterViewRefresh implements Runnable {

    final AdapterViewTracker owner;
    final AdapterViewNode adapterViewNode;


    AdapterViewRefresh(AdapterViewTracker owner, AdapterViewNode adapterViewNode) {
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.reset();
    }
}
