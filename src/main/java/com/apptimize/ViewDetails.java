package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a view beside its properties: its id, the id's resource name and its
 * content description.
 */
class ViewDetails extends JSONObject {
    ViewDetails(TrackedViewNode node, View view) throws JSONException {
        put("id", view.getId());
        if (view.getId() != View.NO_ID) {
            try {
                put("idName", view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // an id made in code has no name
            }
        }
        putOpt("contentDescription", view.getContentDescription());
    }
}
