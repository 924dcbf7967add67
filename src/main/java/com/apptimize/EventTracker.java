/*
 * Queues upload records as maps that hold a kind, a millisecond time and fields for that kind,
 * such as name, parameters or ids. Callers copy the list with getRecords, upload it, and pass the
 * same maps back to onRecordsSent. That method removes them by identity, so records added
 * meanwhile stay queued. stop clears the queue for good: later records are still built and filled
 * but never kept.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the records to upload: tracked events, attributes, participations, enrollments and view components.
 */
class EventTracker {
    static final String KIND = "kind";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String PARAMETERS = "parameters";
    static final String IDS = "ids";
    static final String VERSION = "version";
    static final String TIME = "time";

    static final String EVENT = "event";
    static final String ATTRIBUTES = "attributes";
    static final String PARTICIPATION = "participation";
    static final String ENROLLED = "enrolled";
    static final String COMPONENTS = "components";
    static final String QUEUED = "queued";

    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    private boolean stopped;

    private Map<String, Object> add(String kind) {
        Map<String, Object> record = new HashMap<String, Object>();
        record.put(KIND, kind);
        record.put(TIME, System.currentTimeMillis());
        // After stop the record is still returned, so the callers' put calls work on a map that is
        // simply not queued.
        if (!stopped) {
            records.add(record);
        }
        return record;
    }

    synchronized void trackEvent(String name, AttributeType type, Map<String, Object> parameters) {
        Map<String, Object> record = add(EVENT);
        record.put(NAME, name);
        record.put(TYPE, type.getKey());
        // Copied so that later changes to the caller's map do not alter the queued record.
        record.put(PARAMETERS, new HashMap<String, Object>(parameters));
    }

    synchronized void trackAttributes(String name, Map<String, Object> parameters) {
        Map<String, Object> record = add(ATTRIBUTES);
        record.put(NAME, name);
        record.put(PARAMETERS, new HashMap<String, Object>(parameters));
    }

    synchronized void recordParticipation(long variantId) {
        add(PARTICIPATION).put(IDS, new ArrayList<Long>(Collections.singleton(variantId)));
    }

    synchronized void onEnrolledChanged(Set<Long> enrolledIds) {
        add(ENROLLED).put(IDS, new ArrayList<Long>(enrolledIds));
    }

    /**
     * Replaces the enrollment records not sent yet by the given enrollment; version -1 when it is not known.
     */
    synchronized void resetEnrolled(int version, Set<Long> enrolledIds) {
        // Walks backwards so that removing at i does not shift entries still to be checked: kinds
        // [enrolled, event, enrolled] lose index 2, then 0, leaving [event].
        for (int i = records.size() - 1; i >= 0; i--) {
            if (ENROLLED.equals(records.get(i).get(KIND))) {
                records.remove(i);
            }
        }
        Map<String, Object> record = add(ENROLLED);
        record.put(IDS, new ArrayList<Long>(enrolledIds));
        record.put(VERSION, version);
    }

    synchronized void addComponents(List<Component> components) {
        add(COMPONENTS).put(IDS, Component.toJsonArray(components));
    }

    synchronized void queueComponents(List<Component> components) {
        add(QUEUED).put(IDS, Component.toJsonArray(components));
    }

    synchronized boolean hasPending() {
        return !records.isEmpty();
    }

    synchronized List<Map<String, Object>> getRecords() {
        return new ArrayList<Map<String, Object>>(records);
    }

    /**
     * Drops the records the connection delivered.
     */
    synchronized void onRecordsSent(List<Map<String, Object>> sent, HttpURLConnection connection) {
        for (Map<String, Object> record : sent) {
            for (int i = 0; i < records.size(); i++) {
                // Compares by identity, not equals, so two records with the same kind, fields and
                // millisecond time are still told apart. The break removes one match per sent
                // record.
                if (records.get(i) == record) {
                    records.remove(i);
                    break;
                }
            }
        }
    }

    synchronized void stop() {
        stopped = true;
        records.clear();
    }
}
