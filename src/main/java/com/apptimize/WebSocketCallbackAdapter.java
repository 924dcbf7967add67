/*
 * Passes socket listener events on to a WebSocketClient: open and text or binary messages go to
 * the matching handlers, a close schedules a retry with its code and reason, and errors go to
 * handleFailure.
 */
package com.apptimize;

public class WebSocketCallbackAdapter implements SocketListener {
    final WebSocketClient client;

    public WebSocketCallbackAdapter(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void onOpen() {
        client.onOpen();
    }

    @Override
    public void onTextMessage(String text) {
        client.handleTextMessage(text);
    }

    @Override
    public void onBinaryMessage(byte[] bytes) {
        client.handleBinaryMessage(bytes);
    }

    @Override
    public void onClose(int code, String reason) {
        client.scheduleRetry(code, reason);
    }

    @Override
    public void onError(Exception e) {
        client.handleFailure(e);
    }
}
