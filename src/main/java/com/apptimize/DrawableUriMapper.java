package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Maps drawables to the URIs that stand for them in JSON, and back.
 */
public interface DrawableUriMapper {
    URI getUri(Drawable drawable);

    Drawable getDrawable(URI uri);

    Resources getResources();

    /**
     * Registers the drawable under its URI so that {@link #getDrawable} finds it.
     */
    default void putDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    default void removeDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }
}
