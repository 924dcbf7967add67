package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Hands the changes the server sends for preview to its watchers, with the activity
 * they are to be shown on.
 */
class EventBus {
    private final EventScheduler scheduler;
    private final List<ActivityWatcher> watchers = new CopyOnWriteArrayList<ActivityWatcher>();

    EventBus(EventScheduler scheduler, ExecutionContext executionContext) {
        this.scheduler = scheduler;
    }

    void addListener(ActivityWatcher watcher) {
        watchers.add(watcher);
    }

    void publish(JSONObject changes) {
        for (ActivityWatcher watcher : watchers) {
            watcher.changes = changes;
            scheduler.addActivityCallback(watcher);
        }
    }
}
