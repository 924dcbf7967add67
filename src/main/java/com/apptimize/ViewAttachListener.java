package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Writes the values of a node's changes to its view, keeping the app's own value of
 * each property it overrides, and restores the properties no change overrides any more.
 */
class ViewAttachListener implements Runnable {
    final ViewTracker2 node;
    final View view;

    ViewAttachListener(ViewTracker2 node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        Set<ViewBinding> applied = new HashSet<ViewBinding>();
        boolean wasUpdating = node.updating;
        node.updating = true;
        try {
            // the app's values are all kept before the first write, which can change another (a list's divider sets
            // its divider height); a value that can't be read is told of by the writing loop
            for (ImageMessage message : node.getResult().getFilters()) {
                ViewBinding binding = node.attributeReader.findBinding(view, message.getKey());
                if (binding != null && !node.overrides.containsKey(binding)) {
                    try {
                        node.overrides.put(binding, binding.readValue(view));
                    } catch (JSONException | ImageLoadException e) {
                    }
                }
            }
            for (ImageMessage message : node.getResult().getFilters()) {
                ViewBinding binding = node.attributeReader.findBinding(view, message.getKey());
                if (binding == null || applied.contains(binding)) {
                    continue;
                }
                try {
                    Object current = binding.readValue(view);
                    if (!JsonEquality.deepEquals(current, message.getValue())) {
                        binding.writeValue(view, message.getValue());
                    }
                    applied.add(binding);
                } catch (JSONException e) {
                    Logger.warn(ViewTracker2.logTag, view.getClass().getName(), e);
                } catch (ImageLoadException e) {
                    Logger.warn(ViewTracker2.logTag, view.getClass().getName(), e);
                }
            }
        } finally {
            node.updating = wasUpdating;
        }
        node.applyOverrides(applied);
        node.flushStartEvents();
    }
}
