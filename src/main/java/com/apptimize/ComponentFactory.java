/*
 * Builds path components by putting kind, class name, outer class name and position into a
 * property map, in that order, leaving out null parts.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the path components that describe activities, windows, fragments and views.
 */
final class ComponentFactory {
    private ComponentFactory() {
    }

    static Component create(String kind, Class<?> type, Class<?> outerType) {
        return create(kind, type, outerType, null);
    }

    static Component create(String kind, Class<?> type, Class<?> outerType, Integer position) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        if (kind != null) {
            properties.put(Component.KIND, kind);
        }
        // type is dereferenced without a check, so a null type throws. The class is the only
        // property every created component has.
        properties.put(Component.CLASS, type.getName());
        if (outerType != null) {
            properties.put(Component.OUTER, outerType.getName());
        }
        if (position != null) {
            properties.put(Component.POSITION, position.toString());
        }
        return new Component(properties);
    }
}
