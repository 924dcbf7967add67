/*
 * Immutable snapshot of a server configuration: a list of variable sets plus hash and version
 * strings, read from JSON by fromJson and written back through ServerConfigJson.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    public final List<VariableSet> items;
    public final String hash;
    public final String version;

    private ServerConfig(final List<VariableSet> items, final String hash, final String version) {
        // The list is wrapped in an unmodifiable view, so callers cannot change it through items,
        // but the list passed in is not copied.
        this.items = Collections.unmodifiableList(items);
        this.hash = hash;
        this.version = version;
    }

    /**
     * getJSONArray and getString throw JSONException when a key is missing, so an incomplete
     * object fails instead of producing null fields.
     */
    public static ServerConfig fromJson(final JSONObject json) throws JSONException {
        return new ServerConfig(VariableSet.parseList(json.getJSONArray(strings[2])),
                json.getString(strings[0]),
                json.getString(strings[1]));
    }

    public JSONObject toJson() throws JSONException {
        return new ServerConfigJson(this);
    }


    static final String[] strings = decode(new String[]{"TYuKVq", "URdr\\Vci", "ORwvHG"});

    // Each string is stored with its characters XOR-masked by a repeating five-value key.
    private static String[] decode(final String[] masked) {
        final String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            final char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ maskAt(i));
            }
            result[n] = new String(chars).intern();
        }
        return result;
    }

    /**
     * The key value cycles every five positions.
     */
    private static int maskAt(final int position) {
        switch (position % 5) {
            case 0:
                return 100;
            case 1:
                return 95;
            case 2:
                return 4;
            case 3:
                return 117;
            default:
                return 43;
        }
    }
}
