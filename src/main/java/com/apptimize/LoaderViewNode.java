package com.apptimize;

import android.view.View;

/**
 * Node of the root view of a window tracked by {@link LoaderHandler}; it keeps the
 * window's root node as its parent.
 */
class LoaderViewNode extends TrackedViewNode {
    LoaderViewNode(View view, Callback callback, Integer position, ViewHandlerManager manager) {
        super(view, callback, position, manager);
        freeze();
    }
}
