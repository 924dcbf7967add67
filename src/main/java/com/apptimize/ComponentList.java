/*
 * A list of components that starts out holding the given root component, with the tracker kept
 * alongside.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Component> {
    final ViewTracker tracker;
    final Component rootComponent;

    ComponentList(ViewTracker tracker, Component rootComponent) {
        this.tracker = tracker;
        this.rootComponent = rootComponent;
        this.add(this.rootComponent);
    }
}
