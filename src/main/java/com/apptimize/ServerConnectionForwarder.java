/*
 * Forwards each TrackingListener callback unchanged to the ServerConnection it was built with:
 * participation time goes to sendElapsed, and events with their AttributeType and metadata go to
 * sendEvent.
 */
package com.apptimize;

import java.util.Map;

class ServerConnectionForwarder implements TrackingListener {
    /**
     * Set once in the constructor; both callbacks rely on it.
     */
    final ServerConnection owner;

    ServerConnectionForwarder(ServerConnection owner) {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.apptimize.TrackingListener#onParticipation(long)
     */
    @Override
    public void onParticipation(long elapsed) {
        owner.sendElapsed(elapsed);
    }

    /* (non-Javadoc)
     * @see com.apptimize.TrackingListener#onEvent(java.lang.String, com.apptimize.AttributeType, java.util.Map)
     */
    @Override
    public void onEvent(String event, AttributeType category, Map<String, Object> metadata) {
        owner.sendEvent(event, category, metadata);
    }

}
