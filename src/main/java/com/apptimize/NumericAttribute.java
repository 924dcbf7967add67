/*
 * Number-typed attribute that holds a JSONObject and a boolean and adds both to the JSON its
 * parent's toJson produces. The public factory always passes false for the boolean. The JSONObject
 * is stored without copying, so later changes to it show up in both getJson and toJson output.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NumericAttribute extends SourceTypeProvider<Number> {

    private final JSONObject json;
    private final boolean flag;
    private static final String[] strings;

    private NumericAttribute(JSONObject json, boolean flag) {
        super(strings[0], Number.class);
        this.json = json;
        this.flag = flag;
    }

    public static NumericAttribute create(JSONObject json) {
        return new NumericAttribute(json, false);
    }

    @Override
    protected JSONObject toJson(String key) throws JSONException {
        // Builds on the parent's output instead of replacing it; the two extra entries go under
        // keys taken from the string table.
        JSONObject result = super.toJson(key);
        result.put(strings[1], json);
        result.put(strings[2], flag);
        return result;
    }

    public JSONObject getJson() {
        return json;
    }

    // Decodes the string table.
    static {
        String[] encoded = {"", "", ""};
        int[] key = {91, 83, 123, 18, 111};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
