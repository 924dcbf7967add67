/*
 * Holds a rollout gate node of the config tree: a half-open bucket range, its target and own rule
 * lists, and the variant nodes under it, all in one JSON object. fromJson reads the range and both
 * rule lists from that object and turns each variant entry into an IdCondition; toJson writes the
 * same fields back. Tree walkers reach the variants through getChildren and the rule lists through
 * the two Condition getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rollout gate under an allocation node: users whose bucket lies in [from, to) pass it.
 */
public class GateCondition implements Condition, ChildComponent {
    // JSON keys of from, to and the variants (hidden strings)
    private static final String[] keys = {"", "", ""};

    private final int from;
    private final int to;
    private final Header header;
    private final Footer footer;
    private final List<IdCondition> variants;

    public GateCondition(int from, int to, Header header, Footer footer, List<IdCondition> variants) {
        this.from = from;
        this.to = to;
        this.header = header;
        this.footer = footer;
        this.variants = Collections.unmodifiableList(variants);
    }

    public static GateCondition fromJson(JSONObject json, ExecutionContext context) {
        final List<IdCondition> variants = new ArrayList<IdCondition>();
        // A missing or non-array variants value leaves the list empty, and entries that are not
        // objects are skipped rather than failing the parse.
        final JSONArray array = json.optJSONArray(keys[2]);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject variant = array.optJSONObject(i);
                if (variant != null) {
                    variants.add(IdCondition.fromJson(variant, context));
                }
            }
        }
        // Missing or non-numeric bounds read as 0; from = 0 and to = 0 give an empty range that no
        // bucket passes.
        return new GateCondition(json.optInt(keys[0]), json.optInt(keys[1]),
                Header.fromJson(json, context), Footer.fromJson(json, context), variants);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        header.writeTo(json);
        footer.writeTo(json);
        json.put(keys[0], from);
        json.put(keys[1], to);
        final JSONArray array = new JSONArray();
        for (final IdCondition variant : variants) {
            array.put(variant.toJson());
        }
        json.put(keys[2], array);
        return json;
    }

    /**
     * With from = 20 and to = 50, bucket 20 passes and bucket 50 does not; any to <= from lets no
     * bucket in.
     */
    public boolean contains(int bucket) {
        return from <= bucket && bucket < to;
    }

    @Override
    public List<Event> getConditions() {
        return footer.getEvents();
    }

    @Override
    public List<Event> getTargetConditions() {
        return header.getEvents();
    }

    @Override
    public boolean accept(AttributeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ChildComponent> getChildren() {
        // A new list is needed because a List<IdCondition> is not a List<ChildComponent>; callers
        // get a mutable copy detached from the gate.
        return new ArrayList<ChildComponent>(variants);
    }
}
