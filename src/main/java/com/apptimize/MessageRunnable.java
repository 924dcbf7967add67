/*
 * Runnable that passes one JSON message, together with the parent connection's config, to that
 * connection's handleMessage.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageRunnable implements Runnable {
    final JSONObject message;
    final MessageListener parent;

    @Override
    public void run() {

        parent.connection.handleMessage(message, parent.connection.config);
    }

    MessageRunnable(MessageListener parent, JSONObject message) {
        this.parent = parent;
        this.message = message;
    }
}
