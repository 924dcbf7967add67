package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * Lets a component match read the properties of a view; for a property the app set
 * and a change overrides, the app's value counts.
 */
class ViewContext implements MatchContext {
    private final ViewBindingRegistry registry;
    private final View view;
    private final Map<ViewBinding<?, ?, ?>, Object> overrides;

    ViewContext(ViewBindingRegistry registry, View view, Map<ViewBinding<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    @Override
    public Object getValue(String key) {
        ViewBinding<?, ?, ?> binding = registry.findBinding(view, key);
        if (binding == null) {
            return null;
        }
        if (overrides.containsKey(binding)) {
            return overrides.get(binding);
        }
        try {
            return binding.readValue(view);
        } catch (JSONException e) {
            return null;
        } catch (ImageLoadException e) {
            return null;
        }
    }
}
