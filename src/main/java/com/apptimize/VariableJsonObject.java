/*
 * Builds a JSON description of an ApptimizeVar at construction: its name, type, nested type when
 * present, and default value, while also keeping the connection, variable, type and default as
 * fields. The default goes under one of four keys chosen by the type string and by whether it is
 * null, with list and map defaults converted to JSONArray and JSONObject.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VariableJsonObject extends JSONObject {
    final ServerConnection connection;
    final ApptimizeVar apptimizeVar;
    final String type;
    final Object defaultValue;

    VariableJsonObject(ServerConnection connection, ApptimizeVar apptimizeVar, String type, Object defaultValue) throws JSONException {
        super();

        this.connection = connection;
        this.apptimizeVar = apptimizeVar;
        this.type = type;
        this.defaultValue = defaultValue;

        put(strings[2], VarAccessor.getName(apptimizeVar));
        put(strings[4], type);
        // The nested-type key is written only when getNestedType returns non-null, so it is absent
        // otherwise.
        if(VarAccessor.getNestedType(apptimizeVar) != null) {
            put(strings[1], VarAccessor.getNestedType(apptimizeVar));
        }

        // A null default is written as JSONObject.NULL and the constructor returns early, so the
        // type checks below never see null.
        if (defaultValue == null) {
            put(strings[5], JSONObject.NULL);
            return;
        }
        // When the type equals table entry 8 the default must be a List, or this cast throws
        // ClassCastException.
        if (strings[8].equals(type)) {
            put(strings[3], new JSONArray((List) defaultValue));
            return;
        }
        if (strings[6].equals(type)) {
            // For the type in table entry 6 the default must be a Map, or the cast fails.
            Map<String, Object> defaultMap = (Map<String, Object>) defaultValue;
            JSONObject dictionaryJson = new JSONObject();

            for (Map.Entry<String, Object> entry : defaultMap.entrySet()) {
                // Null values become JSONObject.NULL because JSONObject.put with null removes the
                // key instead of storing it; for example {a=1, b=null} becomes {"a":1,"b":null}.
                if (entry.getValue() != null) {
                    dictionaryJson.put(entry.getKey(), entry.getValue());
                } else {
                    dictionaryJson.put(entry.getKey(), JSONObject.NULL);
                }
            }
            put(strings[0], dictionaryJson);
        } else {
            // Any other type stores the default object as given.
            put(strings[7], defaultValue);
        }
    }

    /**
     * Nine entries, indexed 0 to 8, filled in order by the static initializer.
     */
    private static final String[] strings;

    // decodes the XOR-masked string table
    static {
        String[] tmp = new String[9];
        int i = 0;

        String input = "";
        int ptr = -1;

        decode:
        while (true) {
            char[] buf = input.toCharArray();
            int j = 0;
            while (j < buf.length) {
                int key;
                switch (j % 5) {
                    case 0: key = 34; break;
                    case 1: key = 62; break;
                    case 2: key = 116; break;
                    case 3: key = 126; break;
                    default: key = 116; break;
                }
                buf[j] = (char) (buf[j] ^ key);
                j++;
            }
            String str = new String(buf).intern();

            // From ptr -1 the default case stores entry 0; cases 0 to 6 each store the next entry,
            // and case 7 stores entry 8 and ends the loop.
            switch (ptr) {
                case 0: tmp[i] = str; input = ""; ptr = 1; ++i; break;
                case 1: tmp[i] = str; input = ""; ptr = 2; ++i; break;
                case 2: tmp[i] = str; input = ""; ptr = 3; ++i; break;
                case 3: tmp[i] = str; input = ""; ptr = 4; ++i; break;
                case 4: tmp[i] = str; input = ""; ptr = 5; ++i; break;
                case 5: tmp[i] = str; input = ""; ptr = 6; ++i; break;
                case 6: tmp[i] = str; input = ""; ptr = 7; ++i; break;
                case 7: tmp[i] = str; break decode;
                default: tmp[i] = str; input = ""; ptr = 0; ++i; break;
            }
        }
        strings = tmp;
    }
}
