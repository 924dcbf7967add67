package com.apptimize;

/**
 * An action of a visual change, of a given kind, recorded when its views are shown.
 */
public class Modifier implements Criterion {
    private final String key;
    private final String kind;
    private final String value;

    public Modifier(String key, String kind, String value) {
        this.key = key;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }
}
