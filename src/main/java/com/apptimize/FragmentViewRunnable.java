package com.apptimize;

import android.view.View;

class FragmentViewRunnable implements Runnable {
    final ViewTracker this$0;
    final Object val$fragment;
    final View val$root;
    final Integer val$pageAdapterPosition;

    FragmentViewRunnable(ViewTracker tracker, Object fragment, View view, Integer position) {
        this.this$0 = tracker;
        this.val$fragment = fragment;
        this.val$root = view;
        this.val$pageAdapterPosition = position;
    }

    @Override
    public void run() {
        this.this$0.objectCache.register(this.val$fragment);
        Boolean visible = (Boolean) this.this$0.visibilityMap.get(this.val$fragment);
        if (!this.this$0.enabled || visible != null && visible) {
            this.this$0.attachListeners(this.this$0.getOrCreateObjectNode(this.val$fragment, this.val$root, this.val$pageAdapterPosition), this.val$root);
            if (EventScheduler.state == 0) {
                return;
            }
        }
        this.this$0.getObjectBindings(this.val$fragment, this.val$pageAdapterPosition);
        this.this$0.attachListeners(null, this.val$root);
    }
}
