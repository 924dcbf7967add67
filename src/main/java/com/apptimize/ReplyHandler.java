/*
 * Dispatches the service's messages by their what code on the looper given at construction. Each
 * known code calls one client method or sets the client's shutdown flag, and unknown codes go to
 * the base Handler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages that the app's service sends to this process.
 */
class ReplyHandler extends Handler {
    private final ServiceClient client;

    ReplyHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                client.handleRefresh(msg);
                break;
            case 2:
                client.handleCheckResult(msg);
                break;
            case 3:
                // Read once into a local, so the null check and the call see the same listener;
                // with none set, the message is ignored.
                UpdateListener listener = client.listener;
                if (listener != null) {
                    // Only an arg1 of exactly 1 means onUpdate; any other value, including 0, goes
                    // to onRetry.
                    if (msg.arg1 == 1) {
                        listener.onUpdate();
                    } else {
                        listener.onRetry();
                    }
                }
                break;
            case 4:
                client.onReady();
                break;
            case 5:
                client.shutdownRequested = true;
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
