package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variation of an experiment configuration and the visual changes it brings.
 */
final class Variant {
    static final String CHANGES = "changes";

    final ChangeSet target;
    private final JSONObject json;

    private Variant(ChangeSet target, JSONObject json) {
        this.target = target;
        this.json = json;
    }

    static Variant fromJson(JSONObject json) throws JSONException {
        return new Variant(ChangeSet.fromJson(json.optJSONArray(CHANGES)), json);
    }

    JSONObject toJson() {
        return json;
    }
}
