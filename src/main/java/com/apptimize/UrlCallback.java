/*
 * Forwards HTTP outcomes to a SyncController, passing the tag along with successful responses, and
 * sets the shared success flag on success, finish and timeout but not on error.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class UrlCallback implements HttpCallback<JSONObject> {

    final SyncController controller;
    final AtomicBoolean success;
    final String tag;

    UrlCallback(SyncController controller, AtomicBoolean success, String tag) {
        this.controller = controller;
        this.success = success;
        this.tag = tag;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        success.set(true);
        controller.handleResponse(response, connection, tag);
    }

    @Override
    public void onError() {
        // An error leaves the success flag as it was.
        controller.handleFailure();
    }

    @Override
    public void onFinish() {
        success.set(true);
        controller.handleFinish();
    }

    @Override
    public void onTimeout() {
        success.set(true);
        controller.handleTimeout();
    }
}
