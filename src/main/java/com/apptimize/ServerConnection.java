/*
 * Connects the SDK to a server through a websocket transport. handleMessage routes incoming JSON
 * by its action field to the experiment manager, the sync controller or the registered
 * JsonEventListener, and the send methods build outgoing JSON for the same transport. Identity and
 * elapsed-time messages go through enqueue, which either sends them at once or holds them in a
 * bounded queue until one incoming action sets suspended and drains that queue. The stopped,
 * optedOut and enabled flags decide whether the transport is disconnected or started. Message keys
 * and log texts are read by index from a static table that the static initializer fills through
 * decode.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InstantUpdateCallback only through onPairingCode, which passes the code on as this
 * device's identity.
 */
public class ServerConnection implements InstantUpdateCallback {
    /**
     * Assigned at the end of the static initializer, after the string table is built.
     */
    private static final String logTag;

    private final ExperimentManager experimentManager;

    ExecutionContext config;

    final WebSocketClient transport;

    final String appKey;
    final String sdkKey;
    final String deviceId;

    /**
     * May be null; every branch of handleMessage that delegates to it checks for null and logs a
     * console warning instead.
     */
    JsonEventListener handler;

    private final SyncController dispatcher;
    /**
     * Created with a bound of 10, and holds messages enqueued while suspended is false.
     */
    private final BoundedQueue<JSONObject> pendingQueue = new BoundedQueue<>(10);

    /**
     * Read through the synchronized isSuspended; once true, enqueue bypasses the queue and sends
     * immediately.
     */
    private boolean suspended = false;
    private boolean enabled = true;
    private boolean stopped = false;
    private boolean optedOut;

    public ServerConnection(final String appKey,
                            final String sdkKey,
                            final String deviceId,
                            final WebSocketClient transport,
                            final ExperimentManager experimentManager,
                            final SyncController dispatcher,
                            final ExecutionContext config,
                            final boolean optedOut) {
        this.appKey = appKey;
        this.sdkKey = sdkKey;
        this.deviceId = deviceId;
        this.transport = transport;
        this.experimentManager = experimentManager;
        this.dispatcher = dispatcher;
        this.config = config;
        this.optedOut = optedOut;

        // Registers a forwarder holding this instance, so experiment manager events reach this
        // connection from construction onward.
        experimentManager.addEventListener(new ServerConnectionForwarder(this));
    }

    public synchronized void scheduleSync() {
        // The second argument is true only when none of stopped, optedOut or enabled is set; a
        // fresh instance has enabled true, so it passes false.
        transport.setListener(new MessageListener(this), !(stopped || optedOut || enabled));
    }

    synchronized void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }

    private synchronized boolean isSuspended() {
        return suspended;
    }

    public void addListener(final Listener listener) {
        listener.register(new ListenerCallback(this));
    }

    public void setHandler(final JsonEventListener handler) {
        this.handler = handler;
    }

    /**
     * True disconnects through flush. False calls resume, which starts the transport only if the
     * connection is not stopped, not opted out and enabled is still false.
     */
    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (enabled) {
            flush();
        } else {
            resume();
        }
    }

    public synchronized void setOptedOut(final boolean optedOut) {
        // Returns early so that setting the same value again does not disconnect or restart the
        // transport a second time.
        if (this.optedOut == optedOut) {
            return;
        }

        this.optedOut = optedOut;

        if (optedOut) {
            flush();
        } else {
            resume();
        }
    }

    /**
     * Only this method assigns stopped, and nothing resets it, so every later resume returns
     * without starting the transport.
     */
    public synchronized void stop() {
        stopped = true;

        flush();
    }

    /**
     * Not synchronized itself, but its only callers (setEnabled, setOptedOut and stop) already
     * hold the instance lock.
     */
    private void flush() {
        transport.disconnect();
    }

    /**
     * Called with the lock already held; the reentrant lock lets the synchronized modifier nest.
     * All three guards must pass before the transport starts.
     */
    private synchronized void resume() {
        if (stopped) {
            return;
        }

        if (optedOut) {
            return;
        }

        if (enabled) {
            return;
        }

        transport.start();
    }

    public void handleMessage(final JSONObject json, final ExecutionContext context) {
        final String action = json.optString(strings[29]);
        if(action == null) {
            Logger.error(logTag, strings[19]);
            transport.close();
            return;
        }
        // Actions are compared in order and the first match wins; an action matching no branch is
        // logged as a forced warning and the transport is closed.
        if (action.equals(strings[16])) {
            // Refreshes experiments with empty maps first, so the handler's onFlush sees the
            // refreshed state.
            experimentManager.refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);

            if(handler != null) {
                handler.onFlush();
            }
        } else if (action.equals(strings[3])) {
            logRemoteMessage(json);
        } else if (action.equals(strings[24])) {
            // notSupported always throws UnsupportedOperationException, which propagates out of
            // handleMessage to its caller.
            notSupported(json);
        } else if (action.equals(strings[14])) {
            refreshSession();
        } else if (action.equals(strings[7])) {
            // nothing to do
        } else if (action.equals(strings[23])) {
            dispatcher.notifyListeners();
        } else if (action.equals(strings[17])) {
            if (handler == null) {
                Logger.consoleWarn(logTag, strings[6]);
            } else {
                handler.onSessionStart(json);
            }
        } else if (action.equals(strings[5])) {
            if (handler == null) {
                Logger.consoleWarn(logTag, strings[21]);
            } else {
                handler.onSessionEnd(json);
            }
        } else if (action.equals(strings[12])) {
            if (handler == null) {
                Logger.consoleWarn(logTag, strings[26]);
            } else {
                handler.onExperimentAssigned(json);
            }
        } else if (action.equals(strings[34])) {
            if (handler == null) {
                Logger.consoleWarn(logTag, strings[9]);
            } else {
                handler.onEventTracked(json);
            }
        } else if (action.equals(strings[10])) {
            if (handler == null) {
                Logger.consoleWarn(logTag, strings[18]);
            } else {
                handler.onConfigUpdated(json);
                // onFlush runs only after onConfigUpdated has returned, and only when a handler is
                // set.
                handler.onFlush();
            }
        } else if (action.equals(strings[25])) {
            // Sets suspended before draining, so anything enqueued from now on goes straight to
            // sendMessage instead of the queue.
            setSuspended(true);

            ConnectionNotifier.notifyReady();

            drainQueue();
        } else if (action.equals(strings[15])) {
            if (handler == null) {
                Logger.consoleWarn(logTag, strings[11]);
            } else {
                handler.onUserUpdated(json);
            }
        } else if (action.equals(strings[31])) {
            try {
                // getJSONObject throws JSONException when the key is missing, and
                // LocalMetaData.fromJson may throw ConfigException; both are caught below and only
                // logged.
                final JSONObject batch = json.getJSONObject(strings[30]);
                final LocalMetaData metaData = LocalMetaData.fromJson(batch, context);

                experimentManager.trackEventSimple(metaData);

                // The snapshot is taken after trackEventSimple, so the resolver passed to
                // sendEvents reflects the newly tracked metadata.
                final ClassResolver classResolver = experimentManager.createSnapshot();

                sendEvents(metaData.getEvents(), classResolver);
            } catch (ConfigException e) {
                Logger.consoleWarn(logTag, strings[4], e);
            } catch (JSONException e) {
                Logger.consoleWarn(logTag, strings[33], e);
            }

        } else if (action.equals(strings[28])) {
            sendKeys();
        } else if (action.equals(strings[22])) {
            // optInt yields 0 when the key is absent, so only an explicit value of 8 takes the
            // stop path; any other value logs the whole message and closes the transport.
            if (json.optInt(strings[8]) == 8) {
                stop();

                // Stays empty when the transport's close reason equals strings[27]; otherwise it
                // holds strings[20] followed by that reason.
                String fullReason = "";
                if (!strings[27].equals(transport.getCloseReason())) {
                    fullReason = strings[20] + transport.getCloseReason();
                }

                Logger.forcedConsoleError(logTag, strings[1] + fullReason + strings[2]);
            } else {
                Logger.forcedConsoleWarn(logTag, strings[32] + json);

                transport.close();
            }
        } else {
            Logger.forcedConsoleWarn(logTag, strings[13] + json);

            transport.close();
        }

    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Nests the payload under strings[44] next to a fixed strings[46] entry. On JSONException
     * nothing is sent and only an error is logged.
     */
    public void sendMessage(final JSONObject json) {
        final JSONObject wrapper = new JSONObject();

        try {
            wrapper.put(strings[46], strings[43]);
            wrapper.put(strings[44], json);
            transport.send(wrapper);
        } catch (JSONException e) {
            Logger.error(logTag, strings[45], e);
        }
    }

    /**
     * Despite the name, true here means send now. While suspended is false, messages wait in
     * pendingQueue until drainQueue runs.
     */
    public void enqueue(final JSONObject json) {
        if (isSuspended()) {
            sendMessage(json);
        } else {
            pendingQueue.add(json);
        }
    }

    /**
     * Sends items in the order pendingQueue.items() returns them, each wrapped by sendMessage; it
     * is called only from the suspend branch of handleMessage.
     */
    private void drainQueue() {
        for (final JSONObject object : pendingQueue.items()) {
            sendMessage(object);
        }
    }

    public void logRemoteMessage(final JSONObject json) {
        try {
            // getString throws JSONException when the key is missing, so a message without it is
            // logged as an error rather than shown.
            String message = json.getString(strings[63]);
            Logger.consoleInfo(logTag, strings[64] + message);
        } catch (JSONException e) {
            Logger.error(logTag, strings[62], e);
        }
    }

    private void notSupported(JSONObject json) {
        throw new UnsupportedOperationException(strings[0]);
    }

    private void refreshSession() {
        experimentManager.refresh(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
    }

    /**
     * The attribute map becomes a nested JSONObject and the type is sent as
     * attributeType.getKey(). The event goes out through sendMessage directly, never through the
     * queue.
     */
    public void sendEvent(final String name, final AttributeType attributeType, final Map<String, Object> attributes) {
        try {
            final JSONObject json = new JSONObject();

            json.put(strings[53], strings[52]);
            json.put(strings[55], name);
            json.put(strings[54], attributeType.getKey());
            json.put(strings[56], new JSONObject(attributes));

            sendMessage(json);

        } catch (JSONException e) {
            Logger.error(logTag, strings[57]);
        }
    }

    public void sendIdentity(final String identity) {
        try {
            final JSONObject json = new JSONObject();

            json.put(strings[42], strings[41]);
            json.put(strings[40], identity);
            // Goes through enqueue, so an identity sent before the server's suspend action waits
            // in pendingQueue.
            enqueue(json);
        } catch (JSONException e) {
            Logger.error(logTag, strings[39]);
        }
    }

    /**
     * Pairs the device with the dashboard: the code read from the clipboard goes out as this device's identity once
     * the server is ready.
     */
    @Override
    public boolean onPairingCode(final String code) {
        sendIdentity(code);
        // Always reports the code as handled, whatever happens to the queued identity.
        return true;
    }

    public void sendElapsed(final long elapsed) {
        try {
            final JSONObject json = new JSONObject();

            json.put(strings[51], strings[49]);
            json.put(strings[48], elapsed);
            enqueue(json);
            // Logged right after enqueue, even when the message was only queued and not yet sent.
            ViewLogger.log(strings[47]);
        } catch (JSONException e) {
            Logger.error(logTag, strings[50]);
        }
    }

    public void sendEvents(final List<MetaDataEvent> metaDataList, final ClassResolver classResolver) {
        try {
            final JSONObject json = new JSONObject();

            json.put(strings[35], strings[37]);

            final JSONArray events = new JSONArray();
            for (final MetaDataEvent event : metaDataList) {
                final Long metaDataId = event.getId();
                // events without an id are skipped
                if(metaDataId != null) {
                    // Each entry gets this connection, the event's id, the event itself and the
                    // shared resolver; an empty list still sends an empty array.
                    events.put(new EventJsonObject(this, metaDataId, event, classResolver));
                }
            }

            json.put(strings[38], events);

            sendMessage(json);
        } catch (JSONException e) {
            Logger.error(logTag, strings[36]);
        }
    }

    public void sendKeys() {
        try {
            final JSONObject json = new JSONObject();

            json.put(strings[67], strings[66]);

            final JSONArray keys = new JSONArray();
            // Only the key names of the APP attribute map are sent, not their values.
            for (final String key : experimentManager.getAttributesFor(EventType.APP).keySet()) {
                keys.put(key);
            }

            json.put(strings[65], keys);

            // Sent unwrapped through the transport, unlike messages passed to sendMessage.
            transport.send(json);
        } catch (JSONException e) {
            Logger.error(logTag, strings[68]);
        }
    }

    public void sendVariables() {
        try {
            final JSONObject json = new JSONObject();

            json.put(strings[59], strings[61]);

            final JSONArray variables = new JSONArray();
            // Flattens every list in the registry into one array, reading each variable's type and
            // default value through VarAccessor.
            for (final List<ApptimizeVar<?>> variableList : VariableRegistry.getVariables().values()) {
                for (final ApptimizeVar<?> variable : variableList) {
                    final String type = VarAccessor.getType(variable);
                    final Object value = VarAccessor.getDefaultValue(variable);

                    variables.put(new VariableJsonObject(this, variable, type, value));
                }
            }

            json.put(strings[60], variables);

            // Like sendKeys, sent without the sendMessage wrapper.
            transport.send(json);
        } catch (JSONException e) {
            Logger.error(logTag, strings[58]);
        }
    }

    public static boolean toggle;

    /**
     * Indexed by position throughout the class; the highest index used is 68, so the order of
     * entries in the static initializer must not change.
     */
    private static final String[] strings;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key depends only on index % 5; for example, index 7 gives 7 % 5 = 2, so key 50,
            // and index 4 falls to the default key 66.
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 66;
                    break;
            }
            // XOR with the same key is its own inverse, so the encoded characters in the table are
            // the text XOR-ed with this same key sequence.
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the canonical instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    static {
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };
        // Uses the class's simple name as the tag for every Logger call here.
        logTag = ServerConnection.class.getSimpleName();
    }
}
