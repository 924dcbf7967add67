/*
 * Turns JSON into drawable values and back through a DrawableUriMapper. An object with a "uri" key
 * names one drawable that the mapper resolves. Any other object, and any outgoing StateListValue,
 * goes to a StateListDrawableConverter that is built on first need. A plain drawable going out is
 * registered with the mapper first and written as {"uri": ...}.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts drawables to and from their JSON form, a URI that the mapper resolves;
 * state lists take the form of {@link StateListDrawableConverter}.
 */
public class DrawableConverter implements ValueConverter<JSONObject, DrawableValue> {
    static final String URI_KEY = "uri";
    static final Class<JSONObject> sourceType = JSONObject.class;

    private final DrawableUriMapper mapper;
    private StateListDrawableConverter stateLists;

    private DrawableConverter(DrawableUriMapper mapper) {
        this.mapper = mapper;
    }

    public static DrawableConverter forMapper(DrawableUriMapper mapper) {
        return new DrawableConverter(mapper);
    }

    /**
     * Synchronized so that two threads arriving at once share one converter instead of each
     * building its own.
     */
    private synchronized StateListDrawableConverter stateLists() {
        if (stateLists == null) {
            stateLists = new StateListDrawableConverter(mapper);
        }
        return stateLists;
    }

    @Override
    public DrawableValue toViewValue(JSONObject json) throws JSONException {
        if (!json.has(URI_KEY)) {
            return stateLists().toViewValue(json);
        }
        String uri = json.getString(URI_KEY);
        Drawable drawable;
        // A malformed URI and a mapper that finds nothing both end in an ImageLoadException
        // carrying the raw string.
        try {
            drawable = mapper.getDrawable(new URI(uri));
        } catch (URISyntaxException e) {
            throw new ImageLoadException(uri);
        }
        if (drawable == null) {
            throw new ImageLoadException(uri);
        }
        return new DrawableValue(drawable);
    }

    @Override
    public JSONObject fromViewValue(DrawableValue value) throws JSONException {
        if (value == null) {
            return null;
        }
        if (value instanceof StateListValue) {
            return stateLists().fromViewValue((StateListValue) value);
        }
        // A plain DrawableValue ignores its context, so null is enough here. The interface's
        // default putDrawable throws UnsupportedOperationException, so this path needs a mapper
        // that overrides it.
        Drawable drawable = value.toDrawable(null);
        mapper.putDrawable(drawable);
        return new JSONObject().put(URI_KEY, mapper.getUri(drawable).toString());
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return sourceType;
    }

    @Override
    public Class<DrawableValue> getTargetType() {
        return DrawableValue.class;
    }
}
