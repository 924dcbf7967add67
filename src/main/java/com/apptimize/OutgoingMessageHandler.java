package com.apptimize;

/**
 * Asks the runtime for the network again on behalf of a {@link WebSocketClient}.
 */
class OutgoingMessageHandler implements Runnable {
    final WebSocketClient client;

    OutgoingMessageHandler(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.startNetworking();
    }
}
