package com.apptimize;

import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Node of an adapter view: its item views are reused, so each child is tracked at the
 * adapter position it shows.
 */
class AdapterViewNode extends ViewGroupNode {
    AdapterViewNode(AdapterView<?> view, Callback callback, Integer position, ViewHandlerManager manager) {
        super(view, callback, position, manager);
    }

    @Override
    protected Integer positionOf(ViewGroup group, int index) {
        return ((AdapterView<?>) group).getFirstVisiblePosition() + index;
    }

    /**
     * Tracks the item views again after the adapter's data changed.
     */
    void reset() {
        updateChildren();
    }
}
