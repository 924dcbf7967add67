package com.apptimize;

class NodeUpdateTask implements Runnable {
    final TrackedNode node;
    final NodeUpdater outer;

    NodeUpdateTask(NodeUpdater outer, TrackedNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.update();
    }
}
