package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A named flag whose value is the result of its conditions. A sticky trigger keeps its first decided value.
 */
public class Trigger {
    private final String name;
    private final List<Event> conditions;
    private final boolean sticky;

    public Trigger(String name, List<Event> conditions, boolean sticky) {
        this.name = name;
        this.conditions = Collections.unmodifiableList(conditions);
        this.sticky = sticky;
    }

    public String getName() {
        return name;
    }

    /**
     * The kept value from the overrides if there is one, else true if all conditions hold,
     * false if one fails, and null if none fails but one cannot be decided.
     */
    public Boolean evaluate(ClassResolver resolver, Map<String, Boolean> overrides) {
        if (overrides.containsKey(name)) {
            return overrides.get(name);
        }
        Boolean result = true;
        for (final Event condition : conditions) {
            final Boolean match = condition.evaluate(resolver);
            if (match == null) {
                result = null;
            } else if (!match) {
                return false;
            }
        }
        return result;
    }

    public boolean shouldOverride(Boolean result) {
        return sticky && result != null;
    }
}
