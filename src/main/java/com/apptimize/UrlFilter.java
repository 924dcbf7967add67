package com.apptimize;

/**
 * Walks a config tree and collects names from each node.
 */
abstract class UrlFilter {
    /**
     * @return true if collecting from the node failed
     */
    public abstract boolean collectNames(ChildComponent request);

    /**
     * Collects from the node and all nodes below it, depth first.
     *
     * @return true if collecting failed somewhere (the walk stops there)
     */
    public boolean collect(ChildComponent node) {
        if (collectNames(node)) {
            return true;
        }
        for (final ChildComponent child : node.getChildren()) {
            if (collect(child)) {
                return true;
            }
        }
        return false;
    }
}
