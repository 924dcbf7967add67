package com.apptimize;

import java.util.List;

/**
 * A node of the config tree that a visitor can walk.
 */
public interface ChildComponent {
    /**
     * Hands this node to the visitor; true means the walk stops here.
     */
    boolean accept(AttributeVisitor visitor);

    List<ChildComponent> getChildren();
}
