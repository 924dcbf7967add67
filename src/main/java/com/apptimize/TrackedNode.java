/*
 * Declares what a tracked view node adds to Callback: recomputing its result, walking its
 * children, reporting JSON and applying override values. TrackedViewNode implements all of them.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked view, which applies to itself the changes that reach it.
 */
interface TrackedNode extends Callback {
    void rebuildChildren();

    void updateDescriptor(Callback descriptor, Integer position);

    void freeze();

    void refresh();

    JSONObject toJson() throws JSONException;

    void updateChildren();

    void collectDescendants(Set<Callback> children);

    /**
     * In TrackedViewNode, force bypasses a frozen node, and nodes missing from descsNearby clear
     * their values.
     */
    void updateFrom(boolean force, Set<Callback> descsNearby);

    void overrideValue(ViewBinding origin, Method method);

    void flushStartEvents();

    void flushEndEvents();
}
