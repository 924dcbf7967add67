/*
 * Builds view mappers by reflection: forClass derives getter and setter names from a property key
 * and looks the methods up on each call, while forDrawable wraps a Drawable mapper of the same
 * key, converting to and from a DrawableValue subtype. Reflective failures surface as
 * IllegalStateException.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * View mappers that reach a property through its getter and setter.
 */
final class ViewMappers {
    private ViewMappers() {}

    /**
     * @return a mapper for the property {@code key} of type {@code valueType}, read by
     * {@code getKey()} and written by {@code setKey(valueType)}
     */
    static <T, V> ViewMapper<T, V> forClass(final Class<V> viewClass, final Class<T> valueType, final String key) {
        // Only the first letter is upper-cased, so key "minHeight" gives getMinHeight and
        // setMinHeight; an empty key makes charAt throw.
        final String property = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        return new ViewMapper<T, V>() {
            @Override
            public Class<V> getViewClass() {
                return viewClass;
            }

            @Override
            @SuppressWarnings("unchecked")
            public T getValue(V view) {
                try {
                    // The getter is looked up on every read and must be public with no parameters;
                    // the cast to T is unchecked, so a wrong return type fails only where the
                    // value is used.
                    return (T) viewClass.getMethod("get" + property).invoke(view);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void setValue(V view, T value) {
                try {
                    // Writing uses the method findMethod returns, so the setter that is written is
                    // the same one that is hooked.
                    findMethod().invoke(view, value);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public Method findMethod() throws NoSuchMethodException {
                // getMethod finds only public methods with this exact parameter type, so the type
                // passed in must match the setter's declaration.
                return viewClass.getMethod("set" + property, valueType);
            }
        };
    }

    /**
     * @return a mapper for a drawable property, holding it as a {@link DrawableValue}
     */
    static <T extends DrawableValue, V> ViewMapper<T, V> forDrawable(Class<V> viewClass, final Class<T> valueType, final String key) {
        final ViewMapper<Drawable, V> drawables = forClass(viewClass, Drawable.class, key);
        return new ViewMapper<T, V>() {
            @Override
            public Class<V> getViewClass() {
                return drawables.getViewClass();
            }

            @Override
            public T getValue(V view) {
                Drawable drawable = drawables.getValue(view);
                if (drawable == null) {
                    return null;
                }
                DrawableValue value = DrawableValue.from(drawable);
                // A drawable that converts to a DrawableValue of another kind is treated as an
                // image-load failure rather than as null.
                if (!valueType.isInstance(value)) {
                    throw new MinorImageLoadException(key);
                }
                return valueType.cast(value);
            }

            @Override
            public void setValue(V view, T value) {
                // A null value is written as a null drawable.
                drawables.setValue(view, value == null ? null : value.toDrawable(null));
            }

            @Override
            public Method findMethod() throws NoSuchMethodException {
                return drawables.findMethod();
            }
        };
    }
}
