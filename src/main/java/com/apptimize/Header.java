/*
 * Holds one rule list of a config node together with the JSON key it lives under. The one-argument
 * constructor and fromJson use this class's own key for the target list, and the two-argument
 * constructor lets a subclass such as Footer keep its list under another key. parseEvents reads
 * the list, and writeTo puts it back under the same key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The target (audience) rule list of a config node, read from and written to the node's JSON.
 */
public class Header {
    // JSON key (a hidden string)
    private static final String KEY = "";

    private final List<Event> events;
    private final String key;

    Header(List<Event> events) {
        this(events, KEY);
    }

    Header(List<Event> events, String key) {
        this.events = Collections.unmodifiableList(events);
        this.key = key;
    }

    public static Header fromJson(JSONObject json, ExecutionContext context) {
        return new Header(parseEvents(json, KEY, context));
    }

    /**
     * A missing key gives an empty list. An entry that is not an object, or one that Event.parse
     * rejects with a JSONException, ends the whole parse in a ConfigException carrying that
     * message.
     */
    static List<Event> parseEvents(JSONObject json, String key, ExecutionContext context) {
        final List<Event> events = new ArrayList<Event>();
        final JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    events.add(Event.parse(array.getJSONObject(i), context));
                } catch (JSONException e) {
                    throw new ConfigException(e.getMessage());
                }
            }
        }
        return events;
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put(key, Event.toJsonArray(events));
    }

    public List<Event> getEvents() {
        return events;
    }
}
