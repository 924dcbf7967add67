package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of running the experiments for the user: the variables by key (those of the enrolled variants,
 * and the baseline values of all), the variant each key belongs to, and the visual changes to apply. Immutable.
 */
final class TestState {
    private final PersistedState snapshot;
    private final Set<Long> enrolledIds;
    private final Map<String, Long> variableIds;
    private final Map<String, VariableValue> activeVariables;
    private final Map<String, VariableValue> allVariables;
    private final List<VariableSet> tests;

    TestState(PersistedState snapshot, Set<Long> enrolledIds, Map<String, Long> variableIds,
              Map<String, VariableValue> activeVariables, Map<String, VariableValue> allVariables, List<VariableSet> tests) {
        this.snapshot = snapshot;
        this.enrolledIds = Collections.unmodifiableSet(enrolledIds);
        this.variableIds = Collections.unmodifiableMap(variableIds);
        this.activeVariables = Collections.unmodifiableMap(activeVariables);
        this.allVariables = Collections.unmodifiableMap(allVariables);
        this.tests = Collections.unmodifiableList(tests);
    }

    PersistedState getSnapshot() {
        return snapshot;
    }

    /**
     * @return the ids of the enrolled variants.
     */
    Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    Map<String, Long> getVariableIds() {
        return variableIds;
    }

    Map<String, VariableValue> getActiveVariables() {
        return activeVariables;
    }

    Map<String, VariableValue> getAllVariables() {
        return allVariables;
    }

    List<VariableSet> getTests() {
        return tests;
    }
}
