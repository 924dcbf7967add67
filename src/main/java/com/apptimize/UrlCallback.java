package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class UrlCallback implements HttpCallback<JSONObject> {

    final SyncController connectionStatus;
    final AtomicBoolean success;
    final String urlsHash;

    UrlCallback(SyncController connectionStatus, AtomicBoolean success, String urlsHash) {
        this.connectionStatus = connectionStatus;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        success.set(true);
        connectionStatus.handleResponse(response, connection, urlsHash);
    }

    @Override
    public void onError() {
        connectionStatus.handleFailure();
    }

    @Override
    public void onFinish() {
        success.set(true);
        connectionStatus.handleFinish();
    }

    @Override
    public void onTimeout() {
        success.set(true);
        connectionStatus.handleTimeout();
    }
}
