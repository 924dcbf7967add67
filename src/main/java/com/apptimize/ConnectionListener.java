package com.apptimize;

import org.json.JSONObject;

/**
 * Told by a {@link WebSocketClient} of its connection and of each incoming message.
 */
interface ConnectionListener {
    void onConnected();

    void onMessage(JSONObject message);

    void onConnectionLost();
}
