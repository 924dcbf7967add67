/*
 * Defers a tracked node's child refresh to whatever executes this runnable; run only calls
 * updateChildren.
 */
package com.apptimize;

class NodeUpdateTask implements Runnable {
    final TrackedNode node;
    final LayoutListener listener;

    NodeUpdateTask(LayoutListener listener, TrackedNode node) {
        this.listener = listener;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.updateChildren();
    }
}
