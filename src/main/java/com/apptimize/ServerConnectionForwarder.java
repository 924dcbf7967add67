package com.apptimize;

import java.util.Map;

class ServerConnectionForwarder implements ConnectionEventListener {
    final ServerConnection owner;

    private ServerConnectionForwarder(ServerConnection owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.apptimize.ConnectionEventListener#onTick(long)
     */
    @Override
    public void onTick(long elapsed) {
        owner.sendElapsed(elapsed);
    }

    /* (non-Javadoc)
     * @see com.apptimize.ConnectionEventListener#onEvent(java.lang.String, com.apptimize.EventCategory, java.util.Map)
     */
    @Override
    public void onEvent(String event, EventCategory category, Map<String, Object> metadata) {
        owner.sendEvent(event, category, metadata);
    }

}
