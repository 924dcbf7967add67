/*
 * Dispatches each message, on the given looper, by its what code to the matching
 * VariableSyncManager call: variable update, registration, relay, lock acquire, lock release or
 * suspend. Any other code falls through to Handler's default handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages that the app's processes send to the app's service.
 */
class IncomingMessageHandler extends Handler {
    private final VariableSyncManager manager;

    IncomingMessageHandler(VariableSyncManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        // These numbers fix the meaning of Message.what. Renumbering one case sends those messages
        // to a different manager call.
        switch (msg.what) {
            case 1:
                manager.onVariableUpdate(msg);
                break;
            case 2:
                manager.onRegister(msg);
                break;
            case 3:
                manager.onRelay(msg);
                break;
            case 4:
                manager.acquireLock(msg);
                break;
            case 5:
                manager.releaseLock(msg);
                break;
            case 6:
                manager.suspend();
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
