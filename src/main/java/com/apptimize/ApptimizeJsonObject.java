/*
 * A JSONObject filled at construction with four entries whose keys come from the static table,
 * mapped to 0, 1, 3 and 5; a JSONException from put is logged as a forced warning rather than
 * thrown.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class ApptimizeJsonObject extends JSONObject {

    ApptimizeJsonObject() {
        try {
            put(strings[1], 0);
            put(strings[2], 1);
            put(strings[0], 3);
            put(strings[3], 5);
        } catch(JSONException jsonX) {
            Logger.forcedWarn(JsonConstants.TAG,
                    strings[4], jsonX);
        }
    }

    /**
     * Built once at class load; indexes 0 to 3 are entry keys and index 4 is the warning message.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // XORs each character with a rotating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles by position, e.g. index 7 gives 7 % 5 = 2, so that character is XORed
            // with 95.
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
