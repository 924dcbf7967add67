package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server whether this device meets a metadata event's condition, under the event's id.
 */
class EventJsonObject extends JSONObject {
    final ServerConnection connection;

    EventJsonObject(ServerConnection connection, Long id, MetaDataEvent event, ClassResolver resolver) throws JSONException {
        super();

        this.connection = connection;

        Boolean matches = event.getCondition().evaluate(resolver);
        put(String.valueOf(id), matches == null ? JSONObject.NULL : matches);
    }
}
