/*
 * Keeps an insertion-ordered, de-duplicated set of event maps and keeps it in step with persisted
 * state through a SyncScheduler. The constructor registers a load callback, builds an uploader
 * around the private method a found by reflection, and then calls sync, which asks the scheduler
 * to load. Loaded JSON comes in through loadState, which replaces the whole set. New events come
 * in through addEventFromJson or a, and only events not already present are passed to the uploader
 * together with the updated Adler-32 checksum.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore implements SyncedStore {
    private static final String logTag = EventStore.class.getSimpleName();

    /**
     * LinkedHashSet drops maps that compare equal by content and keeps arrival order, so checksum
     * and toJsonArray output depend on insertion order.
     */
    private LinkedHashSet<Map<String, Object>> events = new LinkedHashSet<>();

    private SyncScheduler syncScheduler;

    private ProxyHook uploader;

    private ExecutionContext config;

    private static final String[] strings;

    public EventStore(FlushQueue queue, ExecutionContext exc) {
        syncScheduler = new SyncScheduler(this, queue, exc);
        config = exc;

        // The handler is set before the sync() call at the end of the constructor, which starts
        // the first load.
        syncScheduler.setHandler(SyncScheduler.LOADED, new EventLoadCallback(this));

        try {
            // Renaming a or changing its parameter type makes getDeclaredMethod throw; the error
            // is only logged and uploader is left unassigned.
            uploader = new ProxyFactory(this).register(strings[2], EventStore.class.getDeclaredMethod("a", Map.class)).build(exc.getRuntime());
        } catch (NoSuchMethodException e) {
            Logger.forcedError(logTag, strings[1], e);
        }


        sync();
    }


    private synchronized void loadEvents(JSONArray jsonStore) throws JSONException {
        boolean flag = SdkFlags.active;
        // The new set is built apart and swapped in at the end, so a JSONException from a bad
        // entry leaves the previous events in place.
        LinkedHashSet<Map<String, Object>> eventSet = new LinkedHashSet<>();
        for (int i = 0; i < jsonStore.length(); i++) {
            // Keys are converted to String the same way a does it, so a loaded event and a newly
            // added one with the same content count as duplicates.
            eventSet.add(DeviceIdProvider.convertKeys(JsonConverter.toMap(jsonStore.getJSONObject(i)), String.class));
            if (flag) {
                break;
            }
        }
        events = eventSet;
    }

    /**
     * Calculate checksum of events
     *
     * @return Adler-32 checksum of the event contents
     */
    @Override
    public synchronized long checksum() {
        boolean flag = SdkFlags.active;
        // Adler-32 depends on order, so the same events inserted in a different order give a
        // different checksum.
        Adler32 adler32 = new Adler32();
        for (Map<String, Object> event : events) {
            ChecksumUtil.update(adler32, ChecksumUtil.serialize(event));
            if (flag) {
                break;
            }
        }
        return adler32.getValue();
    }

    @Override
    public void flush() {
        config.getRuntime().checkThread();
        syncScheduler.save();
    }

    /**
     * Passes the current checksum to the uploader
     */
    @Override
    public void sendChecksum() {
        config.getRuntime().checkThread();
        // checksum() takes the instance lock, so the reported value comes from one consistent view
        // of the set.
        uploader.reportChecksum(checksum());
    }

    @Override
    public synchronized void sync() {
        syncScheduler.load();
    }

    final synchronized JSONArray toJsonArray() {
        boolean flag = SdkFlags.active;
        JSONArray out = new JSONArray();
        for (Map<String, Object> event : events) {
            // The maps become JSONObjects, the same form loadEvents reads back with getJSONObject.
            out.put(new JSONObject(event));
            if (flag) {
                break;
            }
        }

        return out;
    }

    public synchronized void addEventFromJson(JSONObject event) {
        try {
            // If the conversion throws JSONException, the event is dropped, a warning is logged
            // and INVALID_EVENT_JSON is reported.
            a(JsonConverter.toMap(event));
        } catch (JSONException e) {
            Logger.warn(logTag, strings[0]);
            config.getOwner().reportEvent(DiagnosticEvent.INVALID_EVENT_JSON);
        }
    }

    // Looked up by name through reflection in the constructor.
    private synchronized void a(Map<Object, Object> event) {
        // add returns false for an event already in the set, so a duplicate neither changes the
        // set nor reaches the uploader; the checksum is computed after the insert.
        if (events.add(DeviceIdProvider.convertKeys(event, String.class))) {
            uploader.invoke(strings[3], checksum(), event);
        }
    }

    public synchronized List<Map<String, Object>> getEvents() {
        // Returns a copy, so callers can iterate without holding the lock and without seeing later
        // changes.
        return new ArrayList<>(events);
    }

    /**
     * Static entry point for the load path; loadEvents replaces the set rather than merging into
     * it.
     */
    static void loadState(EventStore store, JSONArray array) throws JSONException {
        store.loadEvents(array);
    }

    // Decodes the string table.
    static {
        String[] encoded = {"", "", "", ""};
        int[] key = {97, 21, 20, 105, 3};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
