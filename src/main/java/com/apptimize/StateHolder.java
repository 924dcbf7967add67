/*
 * Keeps the experiment manager's persisted state in memory and mirrors it as JSON under the
 * class's full name in the store. The constructor restores enrolled ids, device and current id
 * from a saved entry; setSnapshot replaces the state and queues a write through writeLater. Both
 * accessors are synchronized, so readers see the latest state set.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the experiment manager's persisted state and saves its forced ids, device and id in the store
 * database. The configuration is kept in memory only.
 */
class StateHolder {
    private static final String TAG = StateHolder.class.getSimpleName();
    private static final String KEY = StateHolder.class.getName();
    private static final String ENROLLED = "enrolled";
    private static final String DEVICE = "device";
    private static final String CURRENT_ID = "currentId";

    private final FlushQueue store;
    private PersistedState snapshot;

    StateHolder(FlushQueue store) {
        this.store = store;
        // With no saved entry, snapshot stays null until setSnapshot is called.
        String saved = store.read(KEY);
        if (saved != null) {
            try {
                JSONObject json = new JSONObject(saved);
                JSONArray array = json.getJSONArray(ENROLLED);
                Set<Long> ids = new HashSet<Long>();
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getLong(i));
                }
                // currentId is optional and comes back null when absent; the fourth part is never
                // persisted and starts as null.
                snapshot = new PersistedState(ids, json.optJSONObject(DEVICE),
                        json.has(CURRENT_ID) ? json.getLong(CURRENT_ID) : null, null);
            } catch (JSONException e) {
                // Malformed JSON is logged and leaves snapshot null instead of failing
                // construction.
                Logger.error(TAG, saved, e);
            }
        }
    }

    synchronized PersistedState getSnapshot() {
        return snapshot;
    }

    synchronized void setSnapshot(PersistedState state) {
        snapshot = state;
        try {
            // putOpt skips a null device or current id, which the reading side expects.
            final String json = new JSONObject()
                    .put(ENROLLED, new JSONArray(state.getEnrolledIds()))
                    .putOpt(DEVICE, state.getDevice())
                    .putOpt(CURRENT_ID, state.getCurrentId())
                    .toString();
            store.writeLater(KEY, json);
        } catch (JSONException e) {
            Logger.error(TAG, KEY, e);
        }
    }
}
