package com.apptimize;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Keeps the group memberships targeting rules test: for each tag (an address the rules of the metadata
 * name) the members the server lists there. Unknown tags are fetched on its executor.
 */
class SyncController {
    static final String LOG_TAG = SyncController.class.getSimpleName();

    final ExecutorService executor;
    final Map<String, Set<String>> knownTags = new ConcurrentHashMap<String, Set<String>>();
    SyncCallback callback;

    private final HttpClient http;
    private final AsyncMetaDispatcher infoProvider = new AsyncMetaDispatcher(this);
    private final Map<String, Set<String>> replies = new ConcurrentHashMap<String, Set<String>>();

    SyncController(ExecutorService executor, HttpClient http) {
        this.executor = executor;
        this.http = http;
    }

    /**
     * Sets the link to the experiment manager, which the memberships are evaluated for.
     */
    void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the pre-processor that fetches the tags of new metadata before it is applied.
     */
    MetaDispatcher getInfoProvider() {
        return infoProvider;
    }

    ExecutorService getExecutor() {
        return executor;
    }

    Map<String, Set<String>> getGroups() {
        return knownTags;
    }

    /**
     * @return the tags the rules of the metadata name, for the given data.
     */
    static Set<String> collectTags(LocalMetaData metaData, ClassResolver resolver) {
        UrlCollector collector = new UrlCollector(resolver);
        collector.collect(metaData);
        return collector.getNames();
    }

    /**
     * Forgets the memberships of tags the current metadata no longer needs.
     */
    void notifySyncNeeded(Set<String> tags) {
        knownTags.keySet().retainAll(tags);
    }

    /**
     * Fetches the members of a tag.
     *
     * @return the members, or null if the fetch failed.
     */
    Set<String> fetch(String tag) {
        http.get(tag, new UrlCallback(this, new AtomicBoolean(), tag));
        return replies.remove(tag);
    }

    /**
     * A fetch succeeded: the members are the names the reply lists.
     */
    void handleResponse(JSONObject response, HttpURLConnection connection, String tag) {
        Set<String> members = new HashSet<String>();
        for (Iterator<String> names = response.keys(); names.hasNext(); ) {
            members.add(names.next());
        }
        replies.put(tag, members);
    }

    // A failed or timed out fetch stores no reply, so fetch reports it as failed.
    void handleFailure() {
    }

    void handleFinish() {
    }

    void handleTimeout() {
    }

    /**
     * The server says the memberships changed: forget them and run the experiments again, which fetches them anew.
     */
    void notifyListeners() {
        knownTags.clear();
        SyncCallback callback = this.callback;
        if (callback != null) {
            callback.run();
        }
    }
}
