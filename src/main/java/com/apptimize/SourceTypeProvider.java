package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the JSON type of a property and wraps its values for the dashboard.
 *
 * @param <S> the JSON type of the values
 */
public abstract class SourceTypeProvider<S> {
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String VALUE = "value";

    private final String typeName;
    private final Class<S> type;

    protected SourceTypeProvider(String typeName, Class<S> type) {
        this.typeName = typeName;
        this.type = type;
    }

    public Class<S> getType() {
        return type;
    }

    protected JSONObject toJson(String key) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(NAME, key);
        result.put(TYPE, typeName);
        return result;
    }

    public JSONObject toJson(String key, S value) throws JSONException {
        return toJson(key).put(VALUE, value);
    }
}
