package com.apptimize;

import org.json.JSONObject;

public class ObjectJsonConverter implements TypeConverter<Object, NullValue> {
    @Override
    public Object toJson(NullValue instance) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue fromJson(Object json) {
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
