package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads a store from the store database and saves it there on the database's queue.
 */
class SyncScheduler implements Runnable {
    static final int LOADED = 0;

    private final SyncedStore store;
    private final FlushQueue queue;
    private final ExecutionContext context;
    private final String key;
    private EventLoadCallback handler;

    SyncScheduler(SyncedStore store, FlushQueue queue, ExecutionContext context) {
        this.store = store;
        this.queue = queue;
        this.context = context;
        this.key = store.getClass().getName();
    }

    void setHandler(int event, EventLoadCallback handler) {
        this.handler = handler;
    }

    /**
     * Reads the saved state and hands it to the handler.
     */
    void load() {
        String saved = queue.read(key);
        if (saved == null || handler == null) {
            return;
        }
        try {
            handler.onLoaded(new JSONArray(saved));
        } catch (JSONException e) {
            context.getOwner().reportEvent(DiagnosticEvent.INVALID_EVENT_JSON);
        }
    }

    /**
     * Queues a save of the current state.
     */
    void save() {
        queue.getQueue().execute(this);
    }

    @Override
    public void run() {
        JSONArray state = store instanceof EventStore ? ((EventStore) store).toJsonArray()
                : store instanceof ImageLoadRequesterImpl ? ((ImageLoadRequesterImpl) store).toJsonArray() : new JSONArray();
        queue.write(key, state.toString());
        store.sendChecksum();
    }
}
