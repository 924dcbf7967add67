package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable snapshot of the values that targeting rules are evaluated against.
 */
public class ClassResolver {
    private final SettingsSource settings;
    private final Map<String, Object> appAttributes;
    private final Map<String, Object> userAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> events;
    private final Map<String, Set<String>> groups;
    private final Map<String, Object> properties;
    private final int version;

    public ClassResolver(SettingsSource settings, Map<String, Object> appAttributes, Map<String, Object> userAttributes,
                         Map<String, Boolean> flags, List<Map<String, Object>> events, Map<String, Set<String>> groups,
                         Map<String, Object> properties, int version) {
        this.settings = settings;
        this.appAttributes = orEmpty(appAttributes);
        this.userAttributes = orEmpty(userAttributes);
        this.flags = orEmpty(flags);
        this.events = events == null ? Collections.<Map<String, Object>>emptyList() : events;
        this.groups = orEmpty(groups);
        this.properties = orEmpty(properties);
        this.version = version;
    }

    private static <K, V> Map<K, V> orEmpty(Map<K, V> map) {
        return map == null ? Collections.<K, V>emptyMap() : map;
    }

    /**
     * Returns a resolver that also sees the given flag results (they win over the current flags).
     */
    public ClassResolver resolve(Map<String, Boolean> results) {
        final Map<String, Boolean> merged = new HashMap<String, Boolean>(flags);
        merged.putAll(results);
        return new ClassResolver(settings, appAttributes, userAttributes, merged, events, groups, properties, version);
    }

    /**
     * The value of a named attribute: user attributes first, then app attributes, then device properties.
     */
    public Object getAttribute(String name) {
        if (userAttributes.containsKey(name)) {
            return userAttributes.get(name);
        }
        if (appAttributes.containsKey(name)) {
            return appAttributes.get(name);
        }
        return properties.get(name);
    }

    public Boolean getFlag(String name) {
        return flags.get(name);
    }

    /**
     * The group (set of values) of the given name or URL, or null if it is not known.
     */
    public Set<String> getGroup(String url) {
        return groups.get(url);
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public SettingsSource getSettings() {
        return settings;
    }

    public SettingsSource getConfigStore() {
        return settings;
    }

    public Map<String, Object> getUrlParameters() {
        return properties;
    }

    public int getVersion() {
        return version;
    }
}
