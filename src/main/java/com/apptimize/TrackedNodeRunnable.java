package com.apptimize;

class TrackedNodeRunnable implements Runnable {
    final NodeTracker outer;
    final TrackedNode node;

    TrackedNodeRunnable(NodeTracker outer, TrackedNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
