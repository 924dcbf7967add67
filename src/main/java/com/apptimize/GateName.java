package com.apptimize;

/**
 * The label and name of a rule, as the criterion of the change set the rule gives.
 */
public class GateName implements Criterion {
    private final String label;
    private final String name;

    public GateName(String label, String name) {
        this.label = label;
        this.name = name;
    }

    @Override
    public String getKey() {
        return name;
    }
}
