/*
 * Passes each ServerMessageListener callback on to the owning ServerManager, adding the source
 * field inherited from ManagedListener as the first argument.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Forwards listener calls to the owning manager together with the inherited source.
 */
public class ForwardingListener extends ManagedListener implements ServerMessageListener {

    /**
     * Same manager given to the superclass, kept with its ServerManager type for the forwarding
     * calls.
     */
    final ServerManager owner;
    
    public ForwardingListener(ServerManager owner) {
        super(owner);

        this.owner = owner;
    }

    @Override
    public void onValueChanged(String key, String value) {
        owner.onValueChanged(source, key, value);
    }

    @Override
    public void onRemoved(String key) {

        owner.onRemoved(source, key);
    }

    @Override
    public void onItemsAdded(List<JSONObject> additions) {
        owner.onItemsAdded(source, additions);
    }

    @Override
    public void onItemsRemoved(List<JSONObject> removals) {
        owner.onItemsRemoved(source, removals);
    }
}
