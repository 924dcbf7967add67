package com.apptimize;

import android.database.DataSetObserver;

/**
 * Has an adapter view's node track its item views again when the adapter's data change.
 */
class AdapterViewTracker extends DataSetObserver {
    final AdapterHandler handler;
    final AdapterViewNode node;

    AdapterViewTracker(AdapterHandler handler, AdapterViewNode node) {
        this.handler = handler;
        this.node = node;
    }

    @Override
    public void onChanged() {
        handler.manager.getScheduler().schedule(new AdapterViewRefresh(this, node));
    }

    @Override
    public void onInvalidated() {
        onChanged();
    }
}
