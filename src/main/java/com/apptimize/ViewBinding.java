/*
 * Binds a named property of a view to a source value. A view mapper reads and writes a typed value
 * on one view class, a converter turns that view value into the source type and back, and the
 * source type provider supplies the class check and the JSON form. readValue goes from view to
 * mapper to converter; writeValue goes the other way after checking both the value's class and the
 * view's class; toJson wraps a read value under the key. The binding also collects reflective
 * methods of the view class that a registry links to it.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding<S, T, V> {
    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")};
    private static final String logTag = ViewBinding.class.getSimpleName();

    private String key;
    private ValueConverter<S, T> converter;
    private ViewMapper<T, V> viewMapper;
    private SourceTypeProvider<S> sourceType;
    /**
     * Filled only through addMethod, and handed out only as an unmodifiable view.
     */
    private List<Method> methods;

    private ViewBinding(String key, SourceTypeProvider<S> sourceType, ValueConverter<S, T> converter, ViewMapper<T, V> viewMapper) {
        this.methods = new ArrayList<>();
        this.key = key;
        this.sourceType = sourceType;
        this.converter = converter;
        this.viewMapper = viewMapper;
    }

    public static <S, T, V> ViewBinding<S, T, V> create(String key, SourceTypeProvider<S> sourceType, ValueConverter<S, T> converter, ViewMapper<T, V> viewMapper) {
        return new ViewBinding(key, sourceType, converter, viewMapper);
    }

    /**
     * The converter is built from the attribute's JSON, and the attribute itself acts as the
     * source type provider, which fixes S to Number and T to Integer.
     */
    public static <V> ViewBinding<Number, Integer, V> createFromResource(String key, NumericAttribute ref, ViewMapper<Integer, V> viewMapper) {
        return create(key, ref, new ResourceConverter(ref.getJson()), viewMapper);
    }

    public static <V> ViewBinding<Number, Integer, V> createFromClass(String key, NumericAttribute ref, Class<V> clazz) {
        // Looks up a mapper for the given view class whose value type is the primitive int.
        return createFromResource(key, ref, ViewMappers.forClass(clazz, Integer.TYPE, key));
    }

    public String getName() {
        return this.key;
    }

    public ValueConverter<S, T> getConverter() {
        return this.converter;
    }

    public ViewMapper<T, V> getViewMapper() {
        return this.viewMapper;
    }

    /**
     * Throws JSONException when the view is not of the mapper's class, instead of failing with a
     * ClassCastException on the cast below.
     */
    public S readValue(View view) throws JSONException {
        if (!this.viewMapper.getViewClass().isInstance(view)) {
            throw new JSONException(String.format(strings[2], new Object[]{this.key, this.viewMapper.getViewClass(), view}));
        } else {
            V viewObject = this.viewMapper.getViewClass().cast(view);
            T value = this.viewMapper.getValue(viewObject);
            return this.converter.fromViewValue(value);
        }
    }

    public void writeValue(View view, Object value) {
        try {
            Class<S> sourceClass = this.sourceType.getType();
            // Both type mismatches are thrown as JSONException only to reach the catch below, so
            // writeValue logs and returns without touching the view.
            if (value != null && !sourceClass.isInstance(value)) {
                throw new JSONException(String.format(strings[4], new Object[]{this.key, this.sourceType.getType(), value, value.getClass()}));
            } else if (!this.viewMapper.getViewClass().isInstance(view)) {
                throw new JSONException(String.format(strings[5], new Object[]{this.key, this.viewMapper.getViewClass(), view}));
            } else {
                V viewObject = this.viewMapper.getViewClass().cast(view);
                // null is a value a view had (a list without divider), put back as it was
                T viewValue = value == null ? null : this.converter.toViewValue(sourceClass.cast(value));
                this.viewMapper.setValue(viewObject, viewValue);
            }
        } catch (JSONException e) {
            // Both kinds of failure are only logged at debug level; the caller gets no sign that
            // the write failed.
            Logger.forcedDebug(logTag, String.format(strings[3], new Object[]{this.key}), e);
        } catch (ImageLoadException e) {
            Logger.forcedDebug(logTag, String.format(strings[6], new Object[]{this.key}), e);
        }

    }

    public JSONObject toJson(View view) throws JSONException {
        S value = this.readValue(view);
        // A null read value gives null, not a JSON entry.
        return value == null ? null : this.sourceType.toJson(this.key, value);
    }

    public List<Method> getMethods() {
        return Collections.unmodifiableList(this.methods);
    }

    public void addMethod(Method method) {
        this.methods.add(method);
    }

    /**
     * Returns this so calls can be chained; the registry decides how the binding and the method
     * are linked.
     */
    public ViewBinding applyTo(ViewBindingRegistry target, Method method) {
        target.bindMethod(this, method);
        return this;
    }

    public ViewBinding bindMethod(ViewBindingRegistry target, String methodName, Class<?>... parameterTypes) {
        try {
            // getDeclaredMethod finds only methods declared on that exact class, so a method
            // inherited from a superclass is reported as missing.
            Method method = this.viewMapper.getViewClass().getDeclaredMethod(methodName, parameterTypes);
            this.applyTo(target, method);
        } catch (NoSuchMethodException e) {
            Logger.warn(logTag, strings[1] + methodName + strings[0] + this.viewMapper.getViewClass());
        }

        return this;
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        // Each char is XORed with one of five keys chosen by its index modulo 5, and the resulting
        // string is interned.
        for (int i = 0; chars.length > i; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 59);
                    break;
                case 1:
                    c = (char) (c ^ 41);
                    break;
                case 2:
                    c = (char) (c ^ 22);
                    break;
                case 3:
                    c = (char) (c ^ 7);
                    break;
                default:
                    c = (char) (c ^ 13);
            }

            chars[i] = c;
        }

        return (new String(chars)).intern();
    }
}
