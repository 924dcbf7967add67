package com.apptimize;

import org.json.JSONObject;

class MessageRunnable implements Runnable {
    final JSONObject message;
    final MessageListener parent;

    @Override
    public void run() {

        parent.this$0.handleMessage(message, parent.this$0.config);
    }

    MessageRunnable(MessageListener parent, JSONObject message) {
        this.parent = parent;
        this.message = message;
    }
}
