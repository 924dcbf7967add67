package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings targeting rules read: named values (a value of true enables the feature of that name),
 * attributes, and the URL templates of keyed operands.
 */
class SettingsStore implements SettingsSource {
    private final Map<String, Object> values;
    private final Map<String, Object> attributes;
    private final Map<String, Object> urlTemplates;

    SettingsStore(Map<String, Object> values, Map<String, Object> attributes, Map<String, Object> urlTemplates) {
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
        this.urlTemplates = Collections.unmodifiableMap(new HashMap<String, Object>(urlTemplates));
    }

    @Override
    public boolean hasValue(String key) {
        return values.containsKey(key);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public boolean isEnabled(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Map<String, Object> getUrlTemplates() {
        return urlTemplates;
    }
}
