package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the memberships fetched for a metadata and runs its payload once every fetch is done.
 * A failed fetch holds the payload back, unless the dispatch is SYNC.
 */
class FetchCallback implements LoadCallback {
    final AsyncMetaDispatcher dispatcher;
    final AtomicInteger remaining;
    final Runnable payload;
    final DispatchMode mode;

    FetchCallback(AsyncMetaDispatcher dispatcher, AtomicInteger remaining, Runnable payload, DispatchMode mode) {
        this.dispatcher = dispatcher;
        this.remaining = remaining;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public void onLoaded(String tag, Set<String> members) {
        dispatcher.controller.knownTags.put(tag, members);
        if (remaining.decrementAndGet() == 0) {
            payload.run();
        }
    }

    @Override
    public void onFailed(String tag) {
        Logger.warn(SyncController.LOG_TAG, tag);
        if (mode == DispatchMode.SYNC && remaining.decrementAndGet() == 0) {
            payload.run();
        }
    }
}
