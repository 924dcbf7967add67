package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The visual changes a variant or a usage brings, with the JSON they were read from.
 */
final class ChangeSet {
    final List<VariableSet> entries;
    final JSONArray json;

    private ChangeSet(List<VariableSet> entries, JSONArray json) {
        this.entries = Collections.unmodifiableList(entries);
        this.json = json;
    }

    static ChangeSet fromJson(JSONArray json) throws JSONException {
        return new ChangeSet(json == null ? Collections.<VariableSet>emptyList() : VariableSet.parseList(json),
                json == null ? new JSONArray() : json);
    }
}
