package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One seed entry of an allocation node's hash: a fixed text or the user id.
 */
public abstract class Attribute {
    // JSON key of a fixed text (a hidden string)
    static final String KEY = "";

    public static Attribute fromJson(JSONObject json) {
        if (json.has(KEY)) {
            return new NamedAttribute(json.optString(KEY));
        }
        return new ConditionalAttribute();
    }

    public abstract JSONObject toJson() throws JSONException;
}
