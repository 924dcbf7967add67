/*
 * Holds one view-path element as a map of string properties, in insertion order. It scores the
 * element against a candidate component, falling back on an optional match context for keys the
 * candidate lacks. It also converts lists of components to and from JSON arrays of flat objects.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One element of a view path: a set of named properties. A component taken from a
 * visual change matches a candidate component when each of its properties is found
 * there, or in the match context, with the same value.
 */
public class Component {
    static final String KIND = "kind";
    static final String CLASS = "class";
    static final String OUTER = "outer";
    static final String POSITION = "position";

    /**
     * Keys are the KIND/CLASS/OUTER/POSITION constants or any key read from JSON; values may be
     * null.
     */
    private final Map<String, String> properties;

    public Component(Map<String, String> properties) {
        // Copies the caller's map, so later changes to that map don't alter this component.
        this.properties = new LinkedHashMap<String, String>(properties);
    }

    /**
     * @return the number of properties matched, or -1 if one of them differs
     */
    public int matchScore(Component candidate, MatchContext ctx) {
        int score = 0;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String key = entry.getKey();
            String value = candidate.properties.get(key);
            // The context is consulted only when the candidate lacks the key entirely. A key
            // present with a null value is compared as null. Example: this {kind=view, class=X},
            // candidate {class=X}, and the context yields "view" for kind; the score is 2. With a
            // null context, kind reads as null and the result is -1.
            if (!candidate.properties.containsKey(key) && ctx != null) {
                Object contextValue = ctx.getValue(key);
                value = contextValue == null ? null : contextValue.toString();
            }
            // A null expected value matches only a null found value, so it demands absence from
            // both candidate and context.
            if (entry.getValue() == null ? value != null : !entry.getValue().equals(value)) {
                return -1;
            }
            score++;
        }
        return score;
    }

    @Override
    public boolean equals(Object other) {
        // Map equality ignores insertion order, so two components with the same pairs in different
        // order are equal.
        return other instanceof Component && properties.equals(((Component) other).properties);
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    public static List<Component> fromJsonArray(JSONArray array) {
        List<Component> components = new ArrayList<Component>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that aren't JSON objects are skipped rather than failing the whole array.
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            Map<String, String> properties = new LinkedHashMap<String, String>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                // optString stores the string form of each value, so numbers and nested objects
                // become text.
                properties.put(key, object.optString(key));
            }
            components.add(new Component(properties));
        }
        return components;
    }

    public static JSONArray toJsonArray(List<Component> components) {
        JSONArray array = new JSONArray();
        for (Component component : components) {
            // Writes the internal map directly, one flat JSON object per component, in list order.
            array.put(new JSONObject(component.properties));
        }
        return array;
    }
}
