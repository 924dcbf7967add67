package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of an adapter view: its item views are reused, so each child is tracked at the
 * adapter position it shows.
 */
class AdapterViewNode extends ViewTracker2 {
    private final ViewHandlerManager manager;

    AdapterViewNode(AdapterView<?> view, Callback callback, Integer position, ViewHandlerManager manager) {
        super(view, callback, position, manager);
        this.manager = manager;
    }

    @Override
    protected List<TrackedNode> collectChildren() {
        List<TrackedNode> children = new ArrayList<TrackedNode>();
        View view = getViewRef().get();
        if (view == null) {
            return children;
        }
        AdapterView<?> adapterView = (AdapterView<?>) view;
        for (int i = 0; i < adapterView.getChildCount(); i++) {
            children.add(manager.getOrCreateLiveView(adapterView.getChildAt(i), this, adapterView.getFirstVisiblePosition() + i));
        }
        return children;
    }

    /**
     * Tracks the item views again after the adapter's data changed.
     */
    void reset() {
        updateChildren();
    }
}
