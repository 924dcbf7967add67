/*
 * Every callback locks this instance, so updates from several sources apply one at a time. The
 * source argument is unused, so the last report for a key wins whichever source sent it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mirrors what its sources report through {@link ForwardingListener}s: values by key, and items.
 */
class ServerManager {
    final Map<String, String> values = new HashMap<>();
    final List<JSONObject> items = new ArrayList<>();

    synchronized void onValueChanged(Object source, String key, String value) {
        values.put(key, value);
    }

    synchronized void onRemoved(Object source, String key) {
        values.remove(key);
    }

    synchronized void onItemsAdded(Object source, List<JSONObject> additions) {
        items.addAll(additions);
    }

    synchronized void onItemsRemoved(Object source, List<JSONObject> removals) {
        // removeAll drops every element equal to any removal, so duplicates added earlier all go
        // at once.
        items.removeAll(removals);
    }
}
