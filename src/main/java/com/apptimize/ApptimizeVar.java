package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * A dynamic variable: a named value with a default that a test's variant may replace.
 * Declare it with one of the create methods and read it through {@link Apptimize#getVariable}.
 *
 * @param <T> The type of the value
 */
public class ApptimizeVar<T> {
    // the type names of variables, as the metadata names them
    static final String STRING = "string";
    static final String BOOLEAN = "boolean";
    static final String INTEGER = "int";
    static final String DOUBLE = "double";
    static final String LIST = "list";
    static final String DICTIONARY = "dictionary";

    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    /**
     * Declares the variable and registers it, so the dashboard learns of it.
     */
    ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        VariableRegistry.register(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, STRING, null, defaultValue);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, BOOLEAN, null, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, INTEGER, null, defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, DOUBLE, null, defaultValue);
    }

    /**
     * @param elementType String, Boolean, Integer or Double
     */
    public static <E> ApptimizeVar<List<E>> createList(String name, Class<E> elementType, List<E> defaultValue) {
        return new ApptimizeVar<List<E>>(name, LIST, typeOf(elementType), defaultValue);
    }

    /**
     * @param elementType String, Boolean, Integer or Double
     */
    public static <E> ApptimizeVar<Map<String, E>> createDictionary(String name, Class<E> elementType, Map<String, E> defaultValue) {
        return new ApptimizeVar<Map<String, E>>(name, DICTIONARY, typeOf(elementType), defaultValue);
    }

    private static String typeOf(Class<?> elementType) {
        if (elementType == Boolean.class) {
            return BOOLEAN;
        }
        if (elementType == Integer.class) {
            return INTEGER;
        }
        return elementType == Double.class ? DOUBLE : STRING;
    }
}
