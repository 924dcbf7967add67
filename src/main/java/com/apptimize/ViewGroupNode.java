package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a view group recognised by {@link ViewGroupTracker}: each child is tracked at
 * the adapter position it shows.
 */
class ViewGroupNode extends TrackedViewNode {
    private final ViewHandlerManager manager;

    ViewGroupNode(ViewGroup view, Callback callback, Integer position, ViewHandlerManager manager) {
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
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(manager.getOrCreateLiveView(group.getChildAt(i), this, positionOf(group, i)));
        }
        return children;
    }

    /**
     * @return the adapter position the child at the index shows, or null if it cannot be told
     */
    protected Integer positionOf(ViewGroup group, int index) {
        return ViewGroupTracker.positionOf(group, group.getChildAt(index));
    }
}
