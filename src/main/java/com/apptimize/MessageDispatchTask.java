/*
 * Wraps a ServiceClient and a Message as a Runnable, so that whichever thread runs it hands the
 * message to ServiceClient.sendWithRetry.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask implements Runnable {

    private final ServiceClient owner;
    private final Message message;

    MessageDispatchTask(ServiceClient owner, Message message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        ServiceClient.sendWithRetry(owner, message);
    }

}
