package com.apptimize;

/**
 * The value of a variable that holds a collection, with the type of its elements.
 */
class StringVariableValue extends VariableValue {
    private final String nestedType;

    StringVariableValue(String type, String nestedType, Object value, boolean baseline) {
        super(type, value, baseline);
        this.nestedType = nestedType;
    }

    String getNestedType() {
        return nestedType;
    }
}
