package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Told of changes to the values and items a server source keeps.
 */
interface ServerMessageListener {
    void onValueChanged(String key, String value);

    void onRemoved(String key);

    void onItemsAdded(List<JSONObject> additions);

    void onItemsRemoved(List<JSONObject> removals);
}
