/*
 * Refreshes one tracked node when run; the scroll listener it also holds is not used by run.
 */
package com.apptimize;

class TrackedNodeRunnable implements Runnable {
    final ScrollListener listener;
    final TrackedNode node;

    TrackedNodeRunnable(ScrollListener listener, TrackedNode node) {
        this.listener = listener;
        this.node = node;
    }

    @Override
    public void run() {
        this.node.refresh();
    }
}
