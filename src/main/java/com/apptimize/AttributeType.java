package com.apptimize;

import java.util.Locale;

/**
 * Kinds of tracked events. The key names the kind towards the server; the prefix keeps the
 * metric names of typed events apart from those of plain events.
 */
public enum AttributeType {
    EVENT,
    UNMETERED_INTERNAL,
    UNMETERED,
    COMPOSITE,
    COMPOSITE_SECONDARY;

    public String getKey() {
        return name().toLowerCase(Locale.US);
    }

    public String getV3Prefix() {
        return this == EVENT ? "" : getKey() + '.';
    }
}
