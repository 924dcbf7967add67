package com.apptimize;

/**
 * A property change: the new value for the view binding named by the key.
 */
public class PropertyChange implements Criterion {
    private final String key;
    private final Object value;

    public PropertyChange(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
