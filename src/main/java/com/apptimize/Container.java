/*
 * Reads a criterion from JSON and wraps each entry of its usages array, itself a JSON array, as a
 * change set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A criterion whose usages bring visual changes.
 */
class Container extends Toggles {
    private final List<Wrapper> usages = new ArrayList<Wrapper>();

    Container(JSONObject json) throws JSONException {
        super(json);
        // getJSONArray throws when usages is missing or an entry isn't an array, failing
        // construction.
        JSONArray array = json.getJSONArray(USAGES);
        for (int i = 0; i < array.length(); i++) {
            usages.add(new Wrapper(ChangeSet.fromJson(array.getJSONArray(i))));
        }
    }

    List<Wrapper> getUsages() {
        return Collections.unmodifiableList(usages);
    }
}
