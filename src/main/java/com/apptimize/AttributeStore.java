/*
 * Keeps targeting attributes in one map per EventType scope. The constructor creates every scope's
 * map up front, so no lookup finds a scope missing. Every method synchronizes on the store, and
 * reads return new maps, so callers may change them without touching stored entries.
 * getCombinedAttributes layers CONFIG, APP and USER, and getFiltered filters that merged view.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the targeting attributes, one store per scope.
 */
class AttributeStore {
    private final Map<EventType, Map<String, Object>> stores = new EnumMap<EventType, Map<String, Object>>(EventType.class);

    AttributeStore() {
        for (EventType type : EventType.values()) {
            stores.put(type, new HashMap<String, Object>());
        }
    }

    /**
     * Sets the given attributes in the store of the scope.
     *
     * @return true if any value changed.
     */
    synchronized boolean update(EventType type, Map<String, Object> attributes) {
        Map<String, Object> store = stores.get(type);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            boolean known = store.containsKey(entry.getKey());
            Object old = store.put(entry.getKey(), value);
            // A key counts as changed whenever it is new, even with a null value. For example,
            // setting an absent key to null returns true, while setting 5 over an existing 5
            // returns false.
            changed |= !known || (old == null ? value != null : !old.equals(value));
        }
        return changed;
    }

    synchronized void clear(EventType type) {
        stores.get(type).clear();
    }

    synchronized Map<String, Object> getAttributes(EventType type) {
        return new HashMap<String, Object>(stores.get(type));
    }

    /**
     * @return the attributes the app set.
     */
    synchronized Map<String, Object> getCustomAttributes() {
        return getAttributes(EventType.APP);
    }

    synchronized Map<String, Object> getUserAttributes() {
        return getAttributes(EventType.USER);
    }

    /**
     * @return all attributes; user attributes win over app attributes, which win over configuration attributes.
     */
    synchronized Map<String, Object> getCombinedAttributes() {
        Map<String, Object> combined = getAttributes(EventType.CONFIG);
        // Later puts overwrite earlier ones, so if "x" is set in both APP and USER, the USER value
        // wins.
        combined.putAll(stores.get(EventType.APP));
        combined.putAll(stores.get(EventType.USER));
        return combined;
    }

    synchronized Map<String, Object> getFiltered(AttributeFilter filter) {
        Map<String, Object> filtered = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : getCombinedAttributes().entrySet()) {
            if (filter.accept(entry.getKey(), entry.getValue())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }
}
