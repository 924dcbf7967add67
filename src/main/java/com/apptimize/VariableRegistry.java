/*
 * Keeps one process-wide map from a variable name to every ApptimizeVar registered under it. Both
 * methods synchronize on the class, so a registration never interleaves with a snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app declared, by name.
 */
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar<?>>> variables = new HashMap<>();

    static synchronized void register(ApptimizeVar<?> variable) {
        List<ApptimizeVar<?>> list = variables.get(variable.name);
        if (list == null) {
            list = new ArrayList<>();
            variables.put(variable.name, list);
        }
        // Duplicates are kept: registering two variables with the same name yields a list of two,
        // in registration order.
        list.add(variable);
    }

    /**
     * @return A copy of the declared variables, by name
     */
    static synchronized Map<String, List<ApptimizeVar<?>>> getVariables() {
        Map<String, List<ApptimizeVar<?>>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar<?>>> entry : variables.entrySet()) {
            // Each list is copied as well, so callers can edit the result without changing the
            // registry.
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
