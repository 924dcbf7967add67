package com.apptimize;

/**
 * Part of the view handlers of a {@link ViewHandlerManager}.
 */
class ListHandler {
    final ViewHandlerManager manager;

    ListHandler(ViewHandlerManager manager) {
        this.manager = manager;
    }
}
