package com.apptimize;

import java.util.Date;

/**
 * Represents a value together with a timestamp.
 * Timestamps are stored as a {@link Date}.
 */
public class DatedValue {

    private final Date timestamp;
    private final String value;

    DatedValue(Date timestamp, String value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getValue() {
        return value;
    }
}
