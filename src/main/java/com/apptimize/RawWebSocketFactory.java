package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Creates the raw web sockets that {@link WebSocketClient}s wrap.
 */
public class RawWebSocketFactory {

    /**
     * @param uri  ws:// or wss:// address
     * @param listener  told of the socket's events
     * @param headers  extra header lines of the opening handshake
     */
    public StreamChannel create(URI uri, SocketListener listener, List headers) {
        return new SocketConnection(uri, listener, headers);
    }
}
