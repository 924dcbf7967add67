package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The left-hand side of a rule: a named value that is looked up in a {@link ClassResolver}.
 */
public abstract class Operand {
    // JSON key of the name (a hidden string)
    private static final String KEY = "";

    protected final String name;

    protected Operand(String name) {
        this.name = name;
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put(KEY, name);
    }

    /**
     * The value this operand names, or null if the resolver has none.
     */
    public abstract Object resolve(ClassResolver resolver);

    /**
     * Whether the value compares as a dotted version rather than as plain text.
     */
    public boolean comparesAsVersion(ClassResolver resolver) {
        return false;
    }

    public void onValueMissing() {
        Logger.forcedDebug(Event.logTag, name);
    }
}
