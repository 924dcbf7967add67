package com.apptimize;

/**
 * States of a {@link WebSocketClient} connection.
 */
enum ConnectionState {
    INACTIVE,
    CONNECT_PENDING,
    STOP_REQUESTED,
    CONNECTING,
    CONNECTED,
    CLOSING,
    WAITING_TO_RETRY
}
