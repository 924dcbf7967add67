package com.apptimize;

class TrackedNodeRunnable implements Runnable {
    final ScrollListener outer;
    final TrackedNode node;

    TrackedNodeRunnable(ScrollListener outer, TrackedNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
