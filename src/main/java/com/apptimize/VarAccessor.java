/*
 * Static getters expose an ApptimizeVar's default value, name, type and nested type, and build its
 * key from those parts.
 */
package com.apptimize;

public class VarAccessor {
    public static <T> T getDefaultValue(final ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String getName(final ApptimizeVar<?> var) {
        return var.name;
    }

    public static String getType(final ApptimizeVar<?> var) {
        return var.type;
    }

    public static String getNestedType(final ApptimizeVar<?> var) {
        return var.nestedType;
    }

    public static String getKey(final ApptimizeVar<?> var) {
        // The key is built from the type, the nested type and the name, in that order.
        return TestHelper.buildKey(var.type, var.nestedType, var.name);
    }
}
