/*
 * Parses an optional "criteria" array into Toggles and an optional "main" object into one Toggles.
 * It keeps the JSON it was given for toJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition of an experiment configuration: its criteria and its main criterion.
 */
final class ExperimentCondition {
    static final String CRITERIA = "criteria";
    static final String MAIN = "main";

    private final List<Toggles> toggles = new ArrayList<Toggles>();
    private final Toggles toggle;
    private final JSONObject json;

    private ExperimentCondition(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray array = json.optJSONArray(CRITERIA);
        // The null check sits in the loop condition, so a missing array gives zero passes and an
        // empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            toggles.add(Toggles.fromJson(array.getJSONObject(i)));
        }
        JSONObject main = json.optJSONObject(MAIN);
        // A missing "main" leaves getToggle returning null.
        toggle = main == null ? null : Toggles.fromJson(main);
    }

    static ExperimentCondition fromJson(JSONObject json, ExecutionContext context) throws JSONException {
        return new ExperimentCondition(json);
    }

    JSONObject toJson() {
        // Returns the very object passed in, not a rebuilt one.
        return json;
    }

    List<Toggles> getToggles() {
        // A read-only view over the live list.
        return Collections.unmodifiableList(toggles);
    }

    Toggles getToggle() {
        return toggle;
    }
}
