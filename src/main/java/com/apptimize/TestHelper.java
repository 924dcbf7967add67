package com.apptimize;

/**
 * Builds and prints the keys under which variables and code-block tests are stored.
 */
public class TestHelper {
    public static int mode;

    private static final char SEPARATOR = ':';

    /**
     * @return the key of the variable of the given type, nested type (may be null) and name.
     */
    static String buildKey(String type, String nestedType, String name) {
        StringBuilder key = new StringBuilder();
        key.append(type).append(SEPARATOR);
        if (nestedType != null) {
            key.append(nestedType).append(SEPARATOR);
        }
        return key.append(name).toString();
    }

    /**
     * @return the variable name of a key, for log messages.
     */
    static String formatKey(String key) {
        return key.substring(key.lastIndexOf(SEPARATOR) + 1);
    }
}
