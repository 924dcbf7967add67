package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A criterion of an experiment condition, kept as the JSON it was read from.
 */
class Toggles {
    static boolean loopGuard;

    static final String USAGES = "usages";

    final JSONObject json;

    Toggles(JSONObject json) {
        this.json = json;
    }

    /**
     * @return a container when the criterion lists usages, else a plain criterion.
     */
    static Toggles fromJson(JSONObject json) throws JSONException {
        return json.has(USAGES) ? new Container(json) : new Toggles(json);
    }
}
