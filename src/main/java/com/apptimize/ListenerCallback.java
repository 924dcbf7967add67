package com.apptimize;

/**
 * Handed to each {@link Listener} registered with a {@link ServerConnection}, so that it can
 * set the handler of the server's messages.
 */
class ListenerCallback {
    final ServerConnection connection;

    ListenerCallback(ServerConnection connection) {
        this.connection = connection;
    }

    void setHandler(JsonEventListener handler) {
        connection.setHandler(handler);
    }
}
