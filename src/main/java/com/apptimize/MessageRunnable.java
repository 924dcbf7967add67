package com.apptimize;

import org.json.JSONObject;

class MessageRunnable implements Runnable {
    final JSONObject message;
    final MessageListener parent;

    @Override
    public void run() {

        MessageDispatcher.access$3800(parent.this$0, message);
    }

    MessageRunnable(MessageListener parent, JSONObject message) {
        this.parent = parent;
        this.message = message;
    }
}
