package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Forwards listener calls to the owning manager together with the inherited source.
 */
public class ForwardingListener extends ManagedListener implements ServerMessageListener {

    final ServerManager owner;
    
    public ForwardingListener(ServerManager owner) {
        super(owner);

        this.owner = owner;
    }

    @Override
    public void onValueChanged(String key, String value) {
        ServerManager.access$600(owner, source, key, value);
    }

    @Override
    public void onRemoved(String key) {

        ServerManager.access$700(owner, source, key);
    }

    @Override
    public void onItemsAdded(List<BuildFlags> additions) {
        ServerManager.access$900(owner, source, additions);
    }

    @Override
    public void onItemsRemoved(List<JSONObject> removals) {
        ServerManager.access$1000(owner, source, removals);
    }
}
