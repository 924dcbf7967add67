/*
 * Keeps two name-to-Boolean maps, trigger results and overrides, and syncs them through a
 * SyncScheduler and a proxy hook. The constructor wires the scheduler's LOADED handler and
 * registers storeOverrides and storeResults with a ProxyFactory under two table names. It then
 * starts a load. evaluate runs triggers to produce new results and overrides; each store passes
 * the new data and an Adler-32 checksum of both maps to the hook. toJsonArray and loadState write
 * and read the pair as a two-element JSON array, results first.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncedStore implementation.
 */
public class ImageLoadRequesterImpl implements SyncedStore {
    static final String TAG;
    private static final String[] strings;

    /**
     * Carries out the actual load for sync and save for flush.
     */
    private SyncScheduler helper;
    private ProxyHook proxyHook;
    /**
     * Replaced as a whole on each store or load, never changed in place here.
     */
    OverrideStore overrideStore = new OverrideStore();
    /**
     * Replaced rather than mutated; after a store or load it holds an unmodifiable map.
     */
    private Map<String, Boolean> results = new HashMap<String, Boolean>();

    public ImageLoadRequesterImpl(FlushQueue flushQueue, ExecutionContext context) {
        this.helper = new SyncScheduler(this, flushQueue, context);
        this.helper.setHandler(SyncScheduler.LOADED, new EventLoadCallback(this));
        try {
            // If either method lookup fails, the error is logged and construction continues with
            // proxyHook left unset.
            this.proxyHook = new ProxyFactory(this)
                .register(strings[0], ImageLoadRequesterImpl.class.getDeclaredMethod("storeOverrides", Map.class))
                .register(strings[1], ImageLoadRequesterImpl.class.getDeclaredMethod("storeResults", Map.class))
                .build(context.getRuntime());
        } catch (NoSuchMethodException error) {
            Logger.forcedError(TAG, strings[2], error);
        }

        // Loading starts as soon as the object is built.
        sync();
    }

    // interface SyncedStore

    @Override
    public void sync() {
        helper.load();
    }

    @Override
    public void flush() {
        helper.save();
    }

    private void storeOverrides(Map<String, Boolean> overrides) {
        overrideStore = new OverrideStore(overrides);
        // The checksum is taken after the new store is assigned, so it covers the new overrides.
        proxyHook.invoke(strings[4], checksum(), overrides);
    }

    private void storeResults(Map<String, Boolean> results) {
        // A copy is kept, so later changes to the caller's map do not reach the stored results.
        this.results = Collections.unmodifiableMap(new HashMap<String, Boolean>(results));
        proxyHook.invoke(strings[3], checksum(), new Object[]{results});
    }

    @Override
    public long checksum() {
        // Results bytes are fed in before override bytes, so swapping the contents of the two maps
        // gives a different value.
        java.util.zip.Adler32 adler32 = new java.util.zip.Adler32();

        // Results first
        byte[] resultsBytes = ChecksumUtil.serialize(this.results);
        ChecksumUtil.update(adler32, resultsBytes);

        // Then overrides
        byte[] overridesBytes = ChecksumUtil.serialize(this.overrideStore.getOverrides());
        ChecksumUtil.update(adler32, overridesBytes);

        return adler32.getValue();
    }

    @Override
    public void sendChecksum() {
        proxyHook.reportChecksum(checksum());
    }

    /**
     * Runs triggers in list order, resolving each against the results gathered so far, so a later
     * trigger can see earlier outcomes. A name used twice keeps its last result. Triggers read the
     * current overrides, but only those whose shouldOverride accepts their result enter the new
     * override map, which then replaces the old one entirely.
     */
    public void evaluate(List<Trigger> triggers, ClassResolver classResolver) {
        boolean singlePass = BuildFlags.singlePass;

        Map<String, Boolean> overrides = this.overrideStore.getOverrides();
        Map<String, Boolean> results = new HashMap<String, Boolean>();
        Map<String, Boolean> newOverrides = new HashMap<String, Boolean>();
        for (Trigger trigger : triggers) {
            Boolean res = trigger.evaluate(classResolver.resolve(results), overrides);
            results.put(trigger.getName(), res);

            if (trigger.shouldOverride(res)) {
                newOverrides.put(trigger.getName(), res);
            }

            if (singlePass) {
                break;
            }
        }

        // Results are stored first, so the checksum sent with the results call still includes the
        // old overrides; the overrides call then sends one that covers both new maps.
        storeResults(results);
        storeOverrides(newOverrides);
    }

    public Map<String, Boolean> getResults() {
        // Returns a fresh unmodifiable copy each call, so callers cannot alter the stored results.
        return Collections.unmodifiableMap(new HashMap<String, Boolean>(results));
    }

    final JSONArray toJsonArray() {
        // Index 0 holds results and index 1 overrides; loadState reads the same positions.
        return new JSONArray().put(new JSONObject(results)).put(new JSONObject(overrideStore.getOverrides()));
    }

    static void loadState(ImageLoadRequesterImpl store, JSONArray array) throws JSONException {
        // getJSONObject throws JSONException if an element is missing or not an object. Unlike the
        // store methods, loading does not call the hook.
        store.results = Collections.unmodifiableMap(JsonConverter.<String, Boolean>toMap(array.getJSONObject(0)));
        store.overrideStore = new OverrideStore(JsonConverter.<String, Boolean>toMap(array.getJSONObject(1)));
    }

    static {
        // Obfuscated strings
        String[] _strings = new String[5];
        // Same rebuild as in the other classes: each character is XORed with a value chosen by its
        // index modulo 5, one slot per state, until the last state publishes the array.
        int state = 0;
        int nextObfuscationValue = 10;
        int nextIndex = 0;
        String nextString = "";
        decode:
        while (true) {
            char[] chars = nextString.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                switch (i%5) {
                    default:
                        nextObfuscationValue = 117;
                        break;
                    case 0:
                        nextObfuscationValue = 10;
                        break;
                    case 1:
                        nextObfuscationValue = 38;
                        break;
                    case 2:
                        nextObfuscationValue = 106;
                        break;
                    case 3:
                        nextObfuscationValue = 25;
                        break;
                }
                chars[i] = (char) (c ^ nextObfuscationValue);
            }
            _strings[nextIndex] = new String(chars).intern();
            switch (state) {
                // DO NOT CHANGE THE ORDER OF THESE CASES
                case 0: nextIndex = 1; nextString = ""; break;
                case 1: nextIndex = 2; nextString = ""; break;
                case 2: nextIndex = 3; nextString = ""; break;
                case 3: nextIndex = 4; nextString = ""; break;
                case 4:
                    strings = _strings;

                    // Non-obfuscated below
                    TAG = ImageLoadRequesterImpl.class.getSimpleName();
                    break decode;
            }
            state++;
        }
    }
}
