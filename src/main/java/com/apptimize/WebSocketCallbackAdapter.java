package com.apptimize;

public class WebSocketCallbackAdapter implements SocketListener {
    final WebSocketClient client;

    public WebSocketCallbackAdapter(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void onDisconnected() {
        client.onDisconnected();
    }

    @Override
    public void onTextMessage(String s) {
        WebSocketClient.access$300(client, s);
    }

    @Override
    public void onBinaryMessage(byte[] bytes) {
        WebSocketClient.access$400(client, bytes);
    }

    @Override
    public void onClose(int i, String s) {
        WebSocketClient.access$500(client, i, s);
    }

    @Override
    public void onError(Exception e) {
        client.handleFailure(e);
    }
}
