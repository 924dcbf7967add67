/*
 * Builds a HashMap that stores an error code and its details twice: as final fields and as two map
 * entries. The entries' keys come from a string table decoded once when the class loads. The
 * owning ContextOwner reference is kept alongside but never put into the map.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Map holding an error code and its details, created by {@link ContextOwner}.
 */
class ErrorDetailsMap extends HashMap<String, Object>
{
    final ContextOwner owner;
    final String errorCode;
    final String details;

    ErrorDetailsMap(ContextOwner owner, String errorCode, String details) {
        super();
        int flag = ContextOwner.flag;
        this.owner = owner;
        this.errorCode = errorCode;
        this.details = details;

        // STRINGS is a static field, so it is filled during class initialisation, before any
        // constructor can run and read it.
        put(STRINGS[0], errorCode);
        put(STRINGS[1], details);
        // The flag is read once at the start, so a change to ContextOwner.flag during construction
        // does not affect this check.
        if (flag != 0) {
            Logger.count++;
        }
    }

    private static final String[] STRINGS = decodeAll("", "");

    // Strings are stored XOR-encoded with a key repeating every five characters
    private static String[] decodeAll(String... encoded)
    {
        // Each decoded string has the same length as its input, because characters are transformed
        // one by one in place.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 102;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 78;
                        break;
                }
                // XOR with the same key twice gives back the original char, so one routine serves
                // both directions.
                chars[position] = (char) (chars[position] ^ key);
            }
            // intern() returns the pooled canonical instance, so equal decoded strings share one
            // object.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

}
