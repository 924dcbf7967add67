package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The own rule list of a config node, read from and written to the node's JSON.
 */
public class Footer extends Header {
    // JSON key (a hidden string)
    private static final String KEY = "";

    Footer(List<Event> events) {
        super(events, KEY);
    }

    public static Footer fromJson(JSONObject json, ExecutionContext context) {
        return new Footer(parseEvents(json, KEY, context));
    }
}
