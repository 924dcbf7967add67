package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Component> {
    final ViewTracker this$0;
    final Component val$rootComponent;

    ComponentList(ViewTracker tracker, Component rootComponent) {
        this.this$0 = tracker;
        this.val$rootComponent = rootComponent;
        this.add(this.val$rootComponent);
    }
}
