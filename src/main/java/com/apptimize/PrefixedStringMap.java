/*
 * Sets up, at class load, a prefix, a qualified prefix built from it, and an OverrideMap. lookup
 * returns the override for a key or, if there is none, the key itself. The static block makes two
 * decode passes: the first stores prefix and the second combines prefix with the second string
 * through qualify.
 */
package com.apptimize;

import java.util.Map;

class PrefixedStringMap {
    /**
     * The prefix followed by the second decoded string, computed once at class load.
     */
    private static final String qualifiedPrefix;
    private static final Map<String, String> overrides;
    /**
     * This field is not final because the first pass assigns it and qualify reads it during the
     * second pass.
     */
    private static String prefix;

    // decodes the prefix and builds the qualified prefix
    static {
        // Step -1, the default branch, stores the first decoded string into prefix. Step 0 builds
        // qualifiedPrefix and creates overrides, then exits.
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] current = buffer;
                    int at = pos;
                    while (true) {
                        char ch = current[at];
                        int key;
                        // The key cycles by position, for example pos 3 gives key 76 and pos 5
                        // wraps back to key 32.
                        switch (pos % 5) {
                            case 0:
                                key = 32;
                                break;
                            case 1:
                                key = 30;
                                break;
                            case 2:
                                key = 2;
                                break;
                            case 3:
                                key = 76;
                                break;
                            default:
                                key = 115;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            qualifiedPrefix = qualify(decoded);
                            overrides = new OverrideMap();
                            break decode;
                        default:
                            prefix = decoded;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Depends on prefix already being set; Java string concatenation turns a null prefix into the
     * text "null".
     */
    private static String qualify(String str) {
        return prefix + str;
    }

    /**
     * A null from the map makes it return the input unchanged, for example "a" with no override
     * returns "a".
     */
    public static String lookup(String str) {
        String ret = overrides.get(str);
        if (ret != null) {
            return ret;
        }
        return str;
    }

    static String getQualifiedPrefix() {
        return qualifiedPrefix;
    }
}
