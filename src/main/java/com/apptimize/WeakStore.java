package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Per key, the root node and the path records of an activity, window or fragment.
 */
class WeakStore<K> {
    private final Map<K, ViewNode> nodes;
    private final Map<K, List<Component>> bindings;

    /**
     * @param weak whether the keys are held weakly
     */
    WeakStore(boolean weak) {
        nodes = weak ? new WeakHashMap<K, ViewNode>() : new HashMap<K, ViewNode>();
        bindings = weak ? new WeakHashMap<K, List<Component>>() : new HashMap<K, List<Component>>();
    }

    ViewNode get(K key) {
        return nodes.get(key);
    }

    void put(K key, ViewNode node) {
        nodes.put(key, node);
    }

    List<Component> getBindings(K key) {
        return bindings.get(key);
    }

    void put(K key, List<Component> records) {
        bindings.put(key, records);
    }

    /**
     * Makes the key known to {@link #keys()} before it has a node or records.
     */
    void register(K key) {
        if (!nodes.containsKey(key)) {
            nodes.put(key, null);
        }
    }

    void remove(K key) {
        nodes.remove(key);
        bindings.remove(key);
    }

    Collection<ViewNode> values() {
        List<ViewNode> result = new ArrayList<ViewNode>();
        for (ViewNode node : nodes.values()) {
            if (node != null) {
                result.add(node);
            }
        }
        return result;
    }

    Iterable<K> keys() {
        Set<K> keys = new LinkedHashSet<K>(nodes.keySet());
        keys.addAll(bindings.keySet());
        return keys;
    }
}
