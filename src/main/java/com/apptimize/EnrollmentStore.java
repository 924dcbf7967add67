/*
 * Keeps an enrollment time for each variant and the set of variants that ran for the user. It
 * stores both as one JSON string in a FlushQueue, under the class's full name. The constructor
 * reloads that string, update syncs both with a TestState's enrolled ids, and markEnrolled records
 * a run. Each change rewrites the whole string. The instance methods that read or change the maps
 * are synchronized on the store.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, in the store database, when the user was enrolled in each variant and whether the
 * variant ran for the user.
 */
class EnrollmentStore {
    private static final String TAG = EnrollmentStore.class.getSimpleName();
    private static final String KEY = EnrollmentStore.class.getName();
    private static final String TIMES = "times";
    private static final String PARTICIPATED = "participated";

    private final FlushQueue store;
    private final Map<Long, Long> enrollmentTimes = new HashMap<Long, Long>();
    private final Set<Long> participated = new HashSet<Long>();

    EnrollmentStore(FlushQueue store) {
        this.store = store;
        String saved = store.read(KEY);
        // Nothing saved yet, so both maps stay empty.
        if (saved == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(saved);
            // Saved shape, for example: {"times": {"42": 1000}, "participated": [42]}.
            JSONObject times = json.getJSONObject(TIMES);
            for (Iterator<String> keys = times.keys(); keys.hasNext(); ) {
                String key = keys.next();
                enrollmentTimes.put(Long.valueOf(key), times.getLong(key));
            }
            JSONArray ids = json.getJSONArray(PARTICIPATED);
            for (int i = 0; i < ids.length(); i++) {
                participated.add(ids.getLong(i));
            }
        } catch (JSONException e) {
            // On a parse error, entries read before it stay loaded; if "participated" is missing,
            // the times are kept and the set stays empty.
            Logger.error(TAG, saved, e);
        }
    }

    /**
     * Records the enrollment time of each newly enrolled variant of the state and forgets variants it no longer has.
     */
    synchronized void update(TestState state) {
        Set<Long> enrolled = state.getEnrolledIds();
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (Long id : enrolled) {
            if (!enrollmentTimes.containsKey(id)) {
                enrollmentTimes.put(id, now);
                changed = true;
            }
        }
        // keySet() is a view, so retainAll here removes the map entries of variants no longer
        // enrolled. It returns true only if something was removed.
        changed |= enrollmentTimes.keySet().retainAll(enrolled);
        changed |= participated.retainAll(enrolled);
        if (changed) {
            save();
        }
    }

    /**
     * Marks that the variant ran for the user.
     *
     * @return true the first time.
     */
    synchronized boolean markEnrolled(long variantId) {
        // Gives a time to a variant that update has not recorded yet, so a participated variant
        // also has a time.
        boolean timed = !enrollmentTimes.containsKey(variantId);
        if (timed) {
            enrollmentTimes.put(variantId, System.currentTimeMillis());
        }
        // HashSet.add returns false for an id already present, so only the first call for a
        // variant returns true; save runs if either collection changed.
        boolean first = participated.add(variantId);
        if (timed || first) {
            save();
        }
        return first;
    }

    synchronized Map<Long, Long> getEnrollmentTimes() {
        // Returns a copy, so callers cannot change the stored times.
        return new HashMap<Long, Long>(enrollmentTimes);
    }

    synchronized boolean getParticipation(long variantId) {
        return participated.contains(variantId);
    }

    private void save() {
        try {
            final String json = new JSONObject()
                    .put(TIMES, new JSONObject(toStringKeys(enrollmentTimes)))
                    .put(PARTICIPATED, new JSONArray(participated))
                    .toString();
            store.writeLater(KEY, json);
        } catch (JSONException e) {
            Logger.error(TAG, KEY, e);
        }
    }

    /**
     * JSONObject keys are strings, so ids become text: {7L=1000L} becomes {"7"=1000}. The
     * constructor turns them back with Long.valueOf.
     */
    static Map<String, Long> toStringKeys(Map<Long, Long> map) {
        Map<String, Long> result = new HashMap<String, Long>();
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }
}
