package com.apptimize;

/**
 * The value a variable has in the current state.
 */
class VariableValue {
    private final String type;
    private final Object value;
    private final boolean baseline;

    VariableValue(String type, Object value, boolean baseline) {
        this.type = type;
        this.value = value;
        this.baseline = baseline;
    }

    String getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    /**
     * @return true when the value belongs to the baseline variant, so the default applies.
     */
    boolean isBaseline() {
        return baseline;
    }
}
