package com.apptimize;

/**
 * A dynamic variable: a named value with a default that a test's variant may replace.
 * Read it through the running {@link ExperimentController#getVariable}.
 *
 * @param <T> The type of the value
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    /**
     * Declares the variable and registers it, so the dashboard learns of it.
     */
    ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        VariableRegistry.register(this);
    }
}
