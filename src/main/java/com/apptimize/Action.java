package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action of an action set, kept as the JSON it was read from.
 */
public class Action implements ChildComponent {
    public static int debugFlag;

    protected final JSONObject json;

    Action(JSONObject json) {
        this.json = json;
    }

    /**
     * Reads an action: a nested one when it has content items, else a plain one.
     */
    public static Action fromJson(JSONObject json, ExecutionContext context) {
        if (json.has(NestedAction.KEY)) {
            return new NestedAction(json);
        }
        return new Action(json);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json.toString());
    }

    @Override
    public boolean accept(AttributeVisitor visitor) {
        return false;
    }

    @Override
    public List<ChildComponent> getChildren() {
        return Collections.emptyList();
    }
}
