package com.apptimize;

/**
 * Told by a raw web socket of its events. {@link #onOpen()} is called once the
 * opening handshake has completed.
 */
interface SocketListener {
    void onOpen();

    void onTextMessage(String text);

    void onBinaryMessage(byte[] data);

    void onClose(int code, String reason);

    void onError(Exception e);
}
