package com.apptimize;

import org.json.JSONException;

/**
 * Two-way conversion between a property's JSON form and its value on the view.
 *
 * @param <S> the JSON side
 * @param <T> the view side
 */
public interface ValueConverter<S, T> {
    T toViewValue(S value) throws JSONException;

    S fromViewValue(T value) throws JSONException;

    Class<S> getSourceType();

    Class<T> getTargetType();
}
