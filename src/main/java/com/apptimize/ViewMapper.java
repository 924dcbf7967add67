package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property of a view.
 *
 * @param <T> the value type on the view
 * @param <V> the view type
 */
public interface ViewMapper<T, V> {
    Class<V> getViewClass();

    T getValue(V view);

    void setValue(V view, T value);

    /**
     * @return the setter to hook so that writes by the app are seen
     */
    Method findMethod() throws NoSuchMethodException;
}
