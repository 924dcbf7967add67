/*
 * Registers one data observer per adapter, so that adapter data changes have the matching view
 * node track its item views again.
 */
package com.apptimize;

import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches the adapters of tracked adapter views for data changes.
 */
class AdapterHandler {
    final ViewHandlerManager manager;
    /**
     * The adapters are weak keys, so an entry goes away once its adapter is collected.
     */
    private final Map<Adapter, AdapterViewTracker> observers = new WeakHashMap<Adapter, AdapterViewTracker>();

    AdapterHandler(ViewHandlerManager manager, ExecutionContext executionContext) {
        this.manager = manager;
    }

    void attach(AdapterView<?> view, AdapterViewNode node) {
        Adapter adapter = view.getAdapter();
        // An adapter that is already observed keeps its first node, so a second view sharing that
        // adapter gets no observer of its own.
        if (adapter == null || observers.containsKey(adapter)) {
            return;
        }
        AdapterViewTracker observer = new AdapterViewTracker(this, node);
        adapter.registerDataSetObserver(observer);
        observers.put(adapter, observer);
    }
}
