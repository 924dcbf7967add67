package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One content item of a nested action, stamped with the version of its action set.
 */
public class ContentItem {
    // JSON key of the version (a hidden string)
    private static final String KEY = "";

    private final JSONObject json;
    private Long version;

    ContentItem(JSONObject json) {
        this.json = json;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject(json.toString());
        if (version != null) {
            result.put(KEY, version.longValue());
        }
        return result;
    }
}
