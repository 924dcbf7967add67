package com.apptimize;

class NodeUpdateTask implements Runnable {
    final TrackedNode node;
    final LayoutListener outer;

    NodeUpdateTask(LayoutListener outer, TrackedNode node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.updateChildren();
    }
}
