package com.apptimize;

/**
 * Runs a client's handler again after a delay; made by the host for each client.
 */
interface MessageSender {
    void retryAfter(long seconds);
}
