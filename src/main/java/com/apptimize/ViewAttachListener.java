package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Writes the values of a node's changes to its view, keeping the app's own value of
 * each property it overrides, and restores the properties no change overrides any more.
 */
class ViewAttachListener implements Runnable {
    final TrackedViewNode node;
    final View view;

    ViewAttachListener(TrackedViewNode node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        Set<ViewBinding> applied = new HashSet<ViewBinding>();
        boolean wasUpdating = node.updating;
        node.updating = true;
        try {
            // each property's change (the first for it), with the app's values all kept before the first write, which
            // can change another (a list's divider sets its divider height); a value that can't be read is told of by
            // the writing loop
            Map<ViewBinding, Object> changes = new LinkedHashMap<ViewBinding, Object>();
            for (PropertyChange message : node.getResult().getFilters()) {
                ViewBinding binding = node.bindingRegistry.findBinding(view, message.getKey());
                if (binding == null || changes.containsKey(binding)) {
                    continue;
                }
                changes.put(binding, message.getValue());
                if (!node.overrides.containsKey(binding)) {
                    try {
                        node.overrides.put(binding, binding.readValue(view));
                    } catch (JSONException | ImageLoadException e) {
                    }
                }
            }
            for (Map.Entry<ViewBinding, Object> change : changes.entrySet()) {
                ViewBinding binding = change.getKey();
                try {
                    Object current = binding.readValue(view);
                    if (!JsonEquality.deepEquals(current, change.getValue())) {
                        binding.writeValue(view, change.getValue());
                    }
                    applied.add(binding);
                } catch (JSONException e) {
                    Logger.warn(TrackedViewNode.logTag, view.getClass().getName(), e);
                } catch (ImageLoadException e) {
                    Logger.warn(TrackedViewNode.logTag, view.getClass().getName(), e);
                }
            }
        } finally {
            node.updating = wasUpdating;
        }
        node.applyOverrides(applied);
        node.flushStartEvents();
    }
}
