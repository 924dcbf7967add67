/*
 * Holds one fixed text and serializes it as a JSON object with that text stored under the
 * inherited KEY.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hash seed entry with a fixed text.
 */
public class NamedAttribute extends Attribute {
    private final String value;

    public NamedAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put(KEY, value);
    }
}
