package com.apptimize;

/**
 * Part of the view handlers of a {@link ViewHandlerManager}.
 */
class ViewSelector {
    final ViewHandlerManager manager;

    ViewSelector(ViewHandlerManager manager) {
        this.manager = manager;
    }
}
