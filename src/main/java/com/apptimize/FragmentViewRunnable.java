/*
 * Registers a fragment in the view tracker's object cache and attaches listeners to its root view.
 * If tracking is off, or the fragment is marked visible, the fragment's object node is used.
 * Otherwise its bindings are looked up and listeners are attached with no node; a fragment with no
 * visibility entry counts as not visible.
 */
package com.apptimize;

import android.view.View;

class FragmentViewRunnable implements Runnable {
    final ViewTracker tracker;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentViewRunnable(ViewTracker tracker, Object fragment, View root, Integer pageAdapterPosition) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.tracker.objectCache.register(this.fragment);
        Boolean visible = this.tracker.visibilityMap.get(this.fragment);
        if (!this.tracker.enabled || visible != null && visible) {
            this.tracker.attachListeners(this.tracker.getOrCreateObjectNode(this.fragment, this.root, this.pageAdapterPosition), this.root);
            // When EventScheduler.state is nonzero, control falls through, so the bindings lookup
            // and the node-less attach also run after the node attach.
            if (EventScheduler.state == 0) {
                return;
            }
        }
        this.tracker.getObjectBindings(this.fragment, this.pageAdapterPosition);
        this.tracker.attachListeners(null, this.root);
    }
}
