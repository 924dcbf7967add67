/*
 * UpdateListener that drives a WebSocketClient under its monitor. An update moves a pending
 * connect to CONNECTING and connects, or stops networking if a stop was requested. A retry calls
 * the sender's retryAfter(5L).
 */
package com.apptimize;

class StateCallback implements UpdateListener {
    final WebSocketClient client;

    StateCallback(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void onUpdate() {
        synchronized (client) {
            if (client.state == ConnectionState.CONNECT_PENDING) {
                client.state = ConnectionState.CONNECTING;
                client.connect();
            } else if (client.state == ConnectionState.STOP_REQUESTED) {
                client.stopNetworking();
            }

        }
    }
    @Override
    public void onRetry() {
        client.sender.retryAfter(5L);
    }

}
