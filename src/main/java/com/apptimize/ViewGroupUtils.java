package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes how a view group lays out and draws its children.
 */
final class ViewGroupUtils {
    private ViewGroupUtils() {
    }

    static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject description = new JSONObject();
        description.put("childCount", group.getChildCount());
        description.put("clipChildren", group.getClipChildren());
        description.put("layoutMode", group.getLayoutMode());
        return description;
    }
}
