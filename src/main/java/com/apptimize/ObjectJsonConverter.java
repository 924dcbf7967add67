/*
 * Converts between any JSON-side object and NullValue: every view value becomes JSONObject.NULL,
 * and every input, whatever it holds, becomes a fresh NullValue.
 */
package com.apptimize;

import org.json.JSONObject;

public class ObjectJsonConverter implements ValueConverter<Object, NullValue> {
    @Override
    public Object fromViewValue(NullValue instance) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue toViewValue(Object json) {
        return new NullValue();
    }

    @Override
    public Class<Object> getSourceType() {
        return Object.class;
    }

    @Override
    public Class<NullValue> getTargetType() {
        return NullValue.class;
    }
}
