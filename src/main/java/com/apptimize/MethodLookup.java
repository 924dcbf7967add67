package com.apptimize;

import java.lang.reflect.Method;

/**
 * Finds a method declared by a class or by one of its superclasses.
 */
final class MethodLookup {
    private MethodLookup() {
    }

    static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
