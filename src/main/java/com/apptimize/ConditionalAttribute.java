package com.apptimize;

import org.json.JSONObject;

/**
 * A hash seed entry that stands for the user id.
 */
public class ConditionalAttribute extends Attribute {
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
