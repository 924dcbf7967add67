/*
 * Parses a JSON action whose array under KEY holds content items, keeps them in a read-only
 * Content, and writes them back the same way. The superclass handles the other fields, and this
 * class only adds the item array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action whose content holds items that carry the version of their action set.
 */
public class NestedAction extends Action {
    // JSON key of the content items (a hidden string)
    static final String KEY = "";

    private final Content content;

    NestedAction(JSONObject json) {
        super(json);
        final List<ContentItem> items = new ArrayList<ContentItem>();
        // A missing array gives empty content instead of an error, and entries that are not JSON
        // objects are skipped, so [obj, 5, obj] yields two items.
        final JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    items.add(new ContentItem(item));
                }
            }
        }
        this.content = new Content(items);
    }

    public Content getContent() {
        return content;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Builds on the superclass's JSON and puts the current items under KEY, replacing anything
        // already there.
        final JSONObject result = super.toJson();
        final JSONArray array = new JSONArray();
        for (final ContentItem item : content.items) {
            array.put(item.toJson());
        }
        result.put(KEY, array);
        return result;
    }

    /**
     * The content of a nested action.
     */
    public static final class Content {
        public final List<ContentItem> items;

        Content(List<ContentItem> items) {
            // The given list is wrapped rather than copied, and callers cannot add or remove items
            // through items.
            this.items = Collections.unmodifiableList(items);
        }
    }
}
