/*
 * Routes a loaded JSON array to the static loader of the store's concrete type, EventStore or
 * ImageLoadRequesterImpl; any other store gets nothing.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hands a store the state that its {@link SyncScheduler} loaded.
 */
class EventLoadCallback {
    private final SyncedStore store;

    EventLoadCallback(SyncedStore store) {
        this.store = store;
    }

    void onLoaded(JSONArray state) throws JSONException {
        if (store instanceof EventStore) {
            EventStore.loadState((EventStore) store, state);
        } else if (store instanceof ImageLoadRequesterImpl) {
            ImageLoadRequesterImpl.loadState((ImageLoadRequesterImpl) store, state);
        }
    }
}
