package com.apptimize;

import java.util.TimerTask;

/**
 * Reconnects a {@link WebSocketClient} when its retry delay is over.
 */
class RetryTask extends TimerTask {
    final WebSocketClient client;

    RetryTask(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.onRetryTimeout();
    }
}
