/*
 * Holds a variant leaf of the config tree: its id plus its target and own rule lists, read from
 * and written to one JSON object. It reports no children, so tree walks go no deeper than this
 * node.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config node that stands for one variant, known by its id.
 */
public class IdCondition implements Condition, ChildComponent {
    // JSON key of the id (a hidden string)
    private static final String KEY = "";

    private final Long variantId;
    private final Header header;
    private final Footer footer;

    public IdCondition(Long variantId, Header header, Footer footer) {
        this.variantId = variantId;
        this.header = header;
        this.footer = footer;
    }

    public static IdCondition fromJson(JSONObject json, ExecutionContext context) {
        // A missing or non-numeric id reads as 0 through optLong, so such a node still parses,
        // with id 0.
        return new IdCondition(json.optLong(KEY), Header.fromJson(json, context), Footer.fromJson(json, context));
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        header.writeTo(json);
        footer.writeTo(json);
        // variantId is boxed and the constructor is public. A null id makes put remove the key
        // rather than write it, so that id is lost on a round trip.
        json.put(KEY, variantId);
        return json;
    }

    public Long getVariantId() {
        return variantId;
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
        return Collections.emptyList();
    }
}
