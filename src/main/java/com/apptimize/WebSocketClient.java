/*
 * Keeps one web socket connection alive through a ConnectionState machine. start() moves from
 * INACTIVE to CONNECT_PENDING and brings up networking, connect() starts the socket, and onOpen()
 * marks it CONNECTED. A lost connection goes through scheduleRetry(), which parks in
 * WAITING_TO_RETRY and calls connect() again after three seconds. Incoming text and binary frames
 * are parsed into JSONObject for the single ConnectionListener, and send() encodes outgoing JSON
 * to bytes. State changes happen under the instance monitor, while parsing, socket writes and the
 * listener calls in onOpen, the message handlers and scheduleRetry run after their own
 * synchronized blocks end.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a {@link StreamChannel} to handle connection issues and reconnection,
 * and deserializes incoming messages.
 */
public class WebSocketClient
{
    // Used to talk to the wrapped web socket
    private final StreamChannel socket;

    // Sender created by the host for this client
    final MessageSender sender;

    // Provides timers for reconnection logic
    private final DelayerFactory timerProvider;

    // Timer for reconnection logic
    private Timer reconnectTimer = null;

    // State machine for connection state
    ConnectionState state = ConnectionState.INACTIVE;
    static final String TAG = WebSocketClient.class.getSimpleName();

    // Listener for connection events and incoming messages
    private ConnectionListener listener;

    // True if we've told the user we're reconnecting
    private boolean reconnectPending = false;

    private final String url;

    private final ExecutionContext options;

    /**
     * Created once per client, so every start() registers this same object.
     */
    private final UpdateListener networkCallback = new StateCallback(this);

    // Reason given when the connection was last closed
    private String closeReason;

    /**
     * @param url  web socket URI
     * @param wsFactory  {@link RawWebSocketFactory} creating the wrapped web socket
     * @param options  provides the timer host and the runtime
     */
    public WebSocketClient(
        String url,
        RawWebSocketFactory wsFactory,
        ExecutionContext options)
    {
        boolean toggle = ServerConnection.toggle;
        this.url = url;
        this.options = options;
        timerProvider = options.getHost();

        List protocolHeaders = Collections.emptyList();
        WebSocketCallbackAdapter callbacks = new WebSocketCallbackAdapter(this);

        // The socket is only created here; socket.start() is called solely from connect().
        socket = wsFactory.create(URI.create(url), callbacks, protocolHeaders);
        sender = this.options.getHost().createSender(new OutgoingMessageHandler(this));
        if (toggle) {
            Logger.count++;
        }
    }

    /**
     * Add listener and, if requested, initiate connection.
     * Method can be called only once during WebSocketClient lifetime
     */
    public void setListener(ConnectionListener listener, boolean start)
    {
        synchronized (this) {
            if (null != this.listener) {
                // A second call is rejected even with the same listener or with start false, so
                // the listener never changes once set.
                throw new IllegalStateException(STRINGS[18]);
            }

            this.listener = listener;
            if (start) {
                // start() enters this monitor again, which works because Java monitors are
                // reentrant.
                start();
            }
        }
    }

    final void connect()
    {
        synchronized (this) {
            // A call that does not come from a retry wait is logged as a warning, but it still
            // proceeds unless the client is INACTIVE.
            if(state != ConnectionState.WAITING_TO_RETRY){
                Logger.consoleWarn(TAG, STRINGS[19] + state);
            }
            // Before start() or after terminate(), a retry that fires late must not reopen the
            // socket.
            if (state == ConnectionState.INACTIVE) {
                Logger.consoleDebug(TAG, STRINGS[20]);
                return;
            }
            state = ConnectionState.CONNECTING;
            socket.start();
        }
    }

    final void onOpen() {
        synchronized (this) {
            // The socket opened after terminate(), so it is shut again rather than reported.
            if (state == ConnectionState.INACTIVE) {
                socket.stop();
                return;
            }

            // While CLOSING, the open is ignored: the state stays CLOSING and onConnected is not
            // sent.
            if (state == ConnectionState.CLOSING) {
                // We wanted to close the connection
                return;
            }
            else if (state != ConnectionState.CONNECTING) {
                Logger.consoleWarn(TAG, STRINGS[2] + state);
            }

            // Clearing the flag lets the next outage log its reconnect warning again.
            reconnectPending = false;
            state = ConnectionState.CONNECTED;
            ViewLogger.onConnected();
        }
        Logger.forcedConsoleDebug(TAG, STRINGS[3]);
        // The call is made after leaving the lock, so listener code runs without this client's
        // monitor held.
        listener.onConnected();
    }

    void handleTextMessage(String jsonString)
    {
        synchronized (this) {
            // Frames that arrive while not CONNECTED, for example during CLOSING, are dropped
            // after a debug log.
            if (state != ConnectionState.CONNECTED) {
                Logger.consoleDebug(TAG, STRINGS[5] + jsonString);
                return;
            }
        }

        JSONObject jsonObject = null;
        // Malformed JSON is logged and the message is dropped; both the parse and the listener
        // call run outside the lock.
        try {
            jsonObject = new JSONObject(jsonString);
            ViewLogger.log("", jsonObject);
            listener.onMessage(jsonObject);
        } catch (JSONException e) {
            Logger.consoleError(TAG, STRINGS[4], e);
        }
    }

    void handleBinaryMessage(byte[] data)
    {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Logger.consoleDebug(TAG, STRINGS[17]);
                return;
            }
        }

        JSONObject jsonObject = null;
        try {
            // ByteCodec.decode turns the frame into JSON text. A decode IOException and a parse
            // error are logged separately, and in both cases the frame is dropped.
            jsonObject = new JSONObject(ByteCodec.decode(data));
            ViewLogger.log("", jsonObject);
            listener.onMessage(jsonObject);
        } catch (IOException e) {
            Logger.consoleError(TAG, STRINGS[16]);
        } catch (JSONException e) {
            Logger.consoleError(TAG, STRINGS[15], e);
        }
    }

    /**
     * Warns once per outage. For example, a CONNECTED client that drops sets reconnectPending and
     * logs. The retry then moves to CONNECTING, and if scheduleRetry runs again then, it sees
     * CONNECTING with the flag true and stays silent until onOpen clears it.
     */
    private synchronized void logConnectionState(){
        if(state != ConnectionState.CLOSING && state != ConnectionState.INACTIVE) {
            if (!reconnectPending || state != ConnectionState.CONNECTING) {
                reconnectPending = true;
                String message;
                // The wording differs only while CONNECTING with ServerConnection.toggle false.
                if (state == ConnectionState.CONNECTING) {
                    message = STRINGS[10];
                    if (ServerConnection.toggle) {
                        message = STRINGS[11];
                    }
                } else {
                    message = STRINGS[11];
                }
                Logger.forcedConsoleWarn(TAG, message + STRINGS[12]);
            }
        }
    }

    void scheduleRetry(int code, String reason)
    {
        // The listener is notified outside of synchronized (this)
        ConnectionListener listenerToNotify = null;

        try {
            synchronized (this) {
                listenerToNotify = listener;
                // The reason is recorded before the INACTIVE check, so getCloseReason() returns
                // the latest value even after terminate().
                closeReason = reason;
                if (state == ConnectionState.INACTIVE) {
                    // We have been deactivated, only stop networking
                    stopNetworking();
                    return;
                }
                logConnectionState();
                state = ConnectionState.WAITING_TO_RETRY;
                // Cancelling any old timer keeps at most one RetryTask pending, so repeated
                // failures do not stack reconnect attempts.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = timerProvider.createTimer();
                // connect again 3 sec later
                reconnectTimer.schedule(new RetryTask(this), 3000);
            }
        } finally {
            // The return sits inside try, so this finally still calls onConnectionLost on the
            // INACTIVE path.
            if (listenerToNotify != null) {
                listenerToNotify.onConnectionLost();
            }
        }
    }

    final void onRetryTimeout()
    {
        synchronized (this) {
            // The timer has fired, so its reference is dropped before connect() may start another
            // cycle.
            reconnectTimer = null;
            connect();
        }
    }

    private synchronized void reportError(Exception e) {
        // Errors during CLOSING or INACTIVE come with shutdown and are only debug-logged. While
        // CONNECTING the warning is shown once per outage, and in any other state the exception is
        // logged as an error.
        if(state != ConnectionState.CLOSING && state != ConnectionState.INACTIVE) {
            if (state != ConnectionState.CONNECTING) {
                Logger.forcedConsoleError(TAG, STRINGS[7], e);
                return;
            }
            if (!reconnectPending) {
                reconnectPending = true;
                Logger.forcedConsoleWarn(TAG, STRINGS[8]);
            }
            return;
        }
        Logger.consoleDebug(TAG, STRINGS[6], e);
    }

    final void handleFailure(Exception e) {
        reportError(e);
        // close() then decides what the failure means: during CONNECTING it schedules a retry, and
        // while CONNECTED it stops the socket.
        close();
    }

    public boolean isConnected()
    {
        return state == ConnectionState.CONNECTED;
    }

    public void close() {
        boolean toggle = ServerConnection.toggle;
        synchronized (this) {
            if (state == ConnectionState.INACTIVE) {
                return;
            }

            // Example: close() during CONNECTING sets CLOSING. scheduleRetry then sees a state
            // other than INACTIVE, skips the warning because of CLOSING, sets WAITING_TO_RETRY and
            // arms a 3000 ms retry. Because this monitor is still held, onConnectionLost runs
            // inside the lock.
            if (state == ConnectionState.CONNECTING) {
                ViewLogger.onClosed();
                state = ConnectionState.CLOSING;
                scheduleRetry(-1234567, STRINGS[14]);

                if (!toggle) {
                    return;
                }
            }

            if (state == ConnectionState.CONNECTED) {
                ViewLogger.onClosed();
                state = ConnectionState.CLOSING;
                socket.stop();

                // With ServerConnection.toggle set, each branch falls through to the debug log
                // below instead of returning.
                if (!toggle) {
                    return;
                }
            }

            // Reached for CONNECT_PENDING, WAITING_TO_RETRY and CLOSING, which need no action
            // here, and after either branch when toggle is set.
            Logger.consoleDebug(TAG, STRINGS[13]);
        }
    }

    public void terminate() {
        synchronized (this) {
            // Unlike close(), this acts in every state and skips the retry path. Afterwards
            // connect() returns early, onOpen() stops any late socket, and scheduleRetry() only
            // stops networking.
            ViewLogger.onClosed();
            socket.stop();
            state = ConnectionState.INACTIVE;
        }
    }

    /**
     * Stops the connection and releases the network; {@link #start()} connects again.
     */
    public void disconnect() {
        terminate();
        // terminate() alone leaves the runtime's networking running.
        stopNetworking();
    }

    String getCloseReason() {
        return closeReason;
    }

    public void start()
    {
        synchronized (this) {
            // Only an INACTIVE client can start, so a second start(), or a start after close() has
            // left CLOSING, is logged and ignored.
            if (state != ConnectionState.INACTIVE) {
                Logger.consoleWarn(TAG, STRINGS[9]);
                return;
            }
            // The socket is not opened here; the state waits in CONNECT_PENDING until connect()
            // runs.
            state = ConnectionState.CONNECT_PENDING;
            startNetworking();
        }
    }

    final void startNetworking() {
        // Each start() registers the same networkCallback; stopNetworking() does not unregister
        // it.
        options.getRuntime().registerNetworkCallback(networkCallback);
        options.getRuntime().startNetworking();
    }

    final void stopNetworking() {
        options.getRuntime().stopNetworking();
    }

    public void send(JSONObject payload) {
        synchronized (this) {
            // Payloads sent while not CONNECTED are logged and discarded, not queued.
            if (state != ConnectionState.CONNECTED) {
                Logger.consoleWarn(TAG, STRINGS[0] + payload.toString());
                return;
            }
        }

        ViewLogger.log("", payload);

        try {
            // Encoding and the write both run outside the lock; an IOException from either is
            // logged and the payload is lost.
            byte[] data = ByteCodec.encode(payload.toString());
            socket.write(data);
        } catch (IOException e) {
            Logger.consoleError(TAG, STRINGS[1], e);
        }
    }

    String getUrl() {
        return url;
    }

    /**
     * Entries are read by index 0 to 20 in the log calls above and are decoded once at class load.
     */
    private static final String[] STRINGS = decodeAll(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "");

    // Strings are stored XOR-encoded with a key repeating every five characters
    private static String[] decodeAll(String... encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 8;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 72;
                        break;
                }
                // XOR with the same key again restores the original char, so this routine also
                // produces the stored form.
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

}
