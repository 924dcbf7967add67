/*
 * Models a change as a path of Components plus an ordered list of Criterion items, and converts
 * lists of such changes to and from JSON. parseList reads each entry's criteria and path,
 * toJsonArray writes the same keys back, and collectCriteria flattens many sets into one list. The
 * constructor copies both lists before wrapping them unmodifiable, so the set is cut off from the
 * caller's lists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One visual change: the path of the views it reaches and what it carries for them.
 */
public class VariableSet {
    static final String PATH = "path";
    static final String CRITERIA = "criteria";
    static final String KEY = "key";
    static final String KIND = "kind";
    static final String VALUE = "value";

    public final List<Component> path;
    public final List<Criterion> criteria;

    public VariableSet(List<? extends Criterion> criteria, List<Component> path) {
        // Copying before wrapping matters: a wrapper alone would still show edits made through the
        // caller's list.
        this.criteria = Collections.unmodifiableList(new ArrayList<Criterion>(criteria));
        this.path = Collections.unmodifiableList(new ArrayList<Component>(path));
    }

    /**
     * Parses a list of changes; a criterion with a kind is a {@link Modifier}, any other
     * an {@link PropertyChange}.
     */
    public static List<VariableSet> parseList(JSONArray array) throws JSONException {
        List<VariableSet> result = new ArrayList<VariableSet>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            JSONArray items = entry.getJSONArray(CRITERIA);
            List<Criterion> criteria = new ArrayList<Criterion>();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                // Only the presence of a kind field decides the type; for example {key:a, kind:b}
                // becomes a Modifier, while {key:a, value:1} becomes a PropertyChange.
                if (item.has(KIND)) {
                    criteria.add(new Modifier(item.getString(KEY), item.getString(KIND), item.optString(VALUE)));
                } else {
                    // opt returns null for a missing value, so a PropertyChange may hold null here
                    // instead of the parse throwing.
                    criteria.add(new PropertyChange(item.getString(KEY), item.opt(VALUE)));
                }
            }
            result.add(new VariableSet(criteria, Component.fromJsonArray(entry.getJSONArray(PATH))));
        }
        return result;
    }

    /**
     * The inverse of {@link #parseList}.
     */
    public static JSONArray toJsonArray(List<VariableSet> sets) throws JSONException {
        JSONArray array = new JSONArray();
        for (VariableSet set : sets) {
            JSONArray items = new JSONArray();
            for (Criterion criterion : set.criteria) {
                JSONObject item = new JSONObject();
                item.put(KEY, criterion.getKey());
                // A Modifier writes kind and value; a Criterion that is neither a Modifier nor a
                // PropertyChange is written with its key alone.
                if (criterion instanceof Modifier) {
                    item.put(KIND, ((Modifier) criterion).getKind());
                    item.put(VALUE, ((Modifier) criterion).getValue());
                } else if (criterion instanceof PropertyChange) {
                    item.put(VALUE, ((PropertyChange) criterion).getValue());
                }
                items.put(item);
            }
            JSONObject entry = new JSONObject();
            entry.put(PATH, Component.toJsonArray(set.path));
            entry.put(CRITERIA, items);
            array.put(entry);
        }
        return array;
    }

    /**
     * Concatenates criteria in set order, keeping duplicates; an empty list of sets yields an
     * empty list.
     */
    public static List<Criterion> collectCriteria(List<VariableSet> sets) {
        List<Criterion> result = new ArrayList<Criterion>();
        for (VariableSet set : sets) {
            result.addAll(set.criteria);
        }
        return result;
    }
}
