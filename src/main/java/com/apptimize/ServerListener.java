package com.apptimize;

import org.json.JSONObject;

/**
 * Receives the server's messages for the view tracker: preview changes, the screenshot
 * session's requests and settings, and images.
 */
class ServerListener implements Listener<ListenerCallback>, JsonEventListener {
    final ViewTracker tracker;

    ServerListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void register(ListenerCallback callback) {
        callback.setHandler(this);
    }

    /**
     * A screenshot session starts: capture anew.
     */
    @Override
    public void onSessionStart(JSONObject json) {
        tracker.reporter.reset();
        tracker.reporter.init();
    }

    @Override
    public void onSessionEnd(JSONObject json) {
        tracker.reporter.applyConfig(json);
    }

    @Override
    public void onExperimentAssigned(JSONObject json) {
        tracker.imageLoader.handleImageMessage(json);
    }

    /**
     * Changes to preview on the current activity.
     */
    @Override
    public void onEventTracked(JSONObject json) {
        tracker.eventDispatcher.publish(json);
    }

    @Override
    public void onConfigUpdated(JSONObject json) {
        tracker.applyExperiments(json);
    }

    /**
     * Nothing is due: the view side keeps no user, and the tests a user change alters reach the views
     * through the tracker's experiment listener.
     */
    @Override
    public void onUserUpdated(JSONObject json) {
    }

    /**
     * Nothing is due: the refresh before it applies the changes again through the tracker's experiment
     * listener, and the capture count before it has already asked for a capture.
     */
    @Override
    public void onFlush() {
    }
}
