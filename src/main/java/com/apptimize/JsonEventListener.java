/*
 * Callback interface that receives session, assignment, tracking, config and user events as JSON
 * objects, plus a flush signal.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonEventListener {
    void onSessionStart(JSONObject json);

    void onSessionEnd(JSONObject json);

    void onExperimentAssigned(JSONObject json);

    void onEventTracked(JSONObject json);

    void onConfigUpdated(JSONObject json);

    void onUserUpdated(JSONObject json);

    void onFlush();
}
