package com.apptimize;

import java.lang.reflect.Method;

/**
 * Maps some bits of a view's gravity to a property.
 *
 * @param <V> the view type
 */
abstract class GravityAccessor<V> implements ViewMapper<Integer, V> {

    abstract Method getGravityMethod() throws NoSuchMethodException;

    abstract int getGravity(V view);

    abstract void setGravity(V view, int gravity);

    @Override
    public Method findMethod() throws NoSuchMethodException {
        return getGravityMethod();
    }

    /**
     * Replaces the gravity bits under {@code mask} by those of {@code value}.
     */
    void applyGravity(V view, Integer value, int mask) {
        setGravity(view, (getGravity(view) & ~mask) | (value & mask));
    }
}
