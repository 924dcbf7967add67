/*
 * The constructor builds a repeating scheduler that runs a task bound to this manager and the
 * execution context at the given interval. scheduleSync starts it, and syncNow wakes it for an
 * immediate run. sessionConnection stays null until setManager is called. send packs one upload
 * into a JSON body and posts it as UTF-8 bytes.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the experiment results to the results server: every interval once started, and at once when asked.
 */
class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();
    /**
     * These are the keys of the JSON body that send posts.
     */
    static final String API_KEY = "apiKey";
    static final String DEVICES = "devices";
    static final String VERSION = "version";
    static final String ENROLLED = "enrolled";
    static final String SEQUENCE = "sequence";
    static final String LAST_SEQUENCE = "lastSequence";
    static final String VALUES = "values";
    static final String COUNTS = "counts";
    static final String PARTICIPATIONS = "participations";
    static final String ATTRIBUTES = "attributes";
    static final String USER_ATTRIBUTES = "userAttributes";
    static final String RECORDS = "records";

    /**
     * Null until setManager runs; each call replaces it with a new link to the given manager.
     */
    SessionConnection sessionConnection;
    private final String serverUrl;
    private final String apiKey;
    private final HttpClient http;
    private final RepeatingTaskScheduler scheduler;

    /**
     * @param serverUrl       the address results are posted to.
     * @param intervalMillis  the time between two uploads.
     */
    SessionManager(String serverUrl, String apiKey, long intervalMillis, HttpClient http, ExecutionContext context) {
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.http = http;
        this.scheduler = new RepeatingTaskScheduler(ExecutorHolder.scheduler, new EnvironmentRunnable(this, context), null);
        this.scheduler.setInterval(intervalMillis);
    }

    void setManager(ExperimentManager manager) {
        sessionConnection = new SessionConnection(manager);
    }

    /**
     * Starts the regular uploads, if they have not started.
     */
    void scheduleSync() {
        scheduler.start();
    }

    /**
     * Uploads now.
     */
    void syncNow() {
        // Wakes the scheduler for a run now, then makes sure the repeating schedule is started, so
        // an immediate upload also begins the regular ones.
        scheduler.wake();
        scheduler.start();
    }

    /**
     * Coming to the foreground only ensures the interval uploads run, while going to the
     * background uploads at once.
     */
    void onForeground() {
        scheduleSync();
    }

    void onBackground() {
        syncNow();
    }

    void stop() {
        scheduler.cancel();
    }

    /**
     * Posts the results of the given devices to the server.
     *
     * @return the connection if the server took them, else null.
     */
    HttpURLConnection send(List devices, PersistedState snapshot, AttributeResults results, Map<String, Object> attributes,
                           Map<String, Object> userAttributes, long lastSequence, List records, TestState state) {
        try {
            // When state is given, its enrolled ids are sent, else the snapshot's. A null current
            // id makes put drop the version key, so the body then has no version entry.
            JSONObject body = new JSONObject()
                    .put(API_KEY, apiKey)
                    .put(DEVICES, new JSONArray(devices))
                    .put(VERSION, snapshot.getCurrentId())
                    .put(ENROLLED, new JSONArray(state == null ? snapshot.getEnrolledIds() : state.getEnrolledIds()))
                    .put(SEQUENCE, results.getSequence())
                    .put(LAST_SEQUENCE, lastSequence)
                    .put(VALUES, new JSONObject(results.getValues()))
                    .put(COUNTS, new JSONObject(results.getCounts()))
                    .put(PARTICIPATIONS, new JSONObject(EnrollmentStore.toStringKeys(results.getParticipations())))
                    .put(ATTRIBUTES, new JSONObject(attributes))
                    .put(USER_ATTRIBUTES, new JSONObject(userAttributes))
                    .put(RECORDS, new JSONArray(records));
            // Only JSON building failures are caught and turned into null; whatever post returns
            // goes back unchanged.
            return http.post(serverUrl, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Logger.error(TAG, serverUrl, e);
            return null;
        }
    }
}
