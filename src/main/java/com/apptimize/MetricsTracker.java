/*
 * Accumulates per-name sums, per-name write counts and per-variant participation counts under one
 * lock, and hands out snapshots for upload. getResults copies all three maps along with the
 * current sequence. After the upload, markSent subtracts that snapshot, so anything recorded in
 * the meantime survives, and it remembers the snapshot's sequence as the last one sent. merge
 * folds in outside results by keeping the larger number per key. After stop, addValue, setValue
 * and recordParticipation do nothing.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts events, values and participations until they are uploaded. Each change gets a new sequence number.
 */
class MetricsTracker {
    private final Map<String, Double> values = new HashMap<String, Double>();
    private final Map<String, Long> counts = new HashMap<String, Long>();
    private final Map<Long, Long> participations = new HashMap<Long, Long>();
    /**
     * Goes up by one on each add, set or participation, but not on merge or markSent; a snapshot
     * carries it so markSent can record how far uploads reached.
     */
    private long sequence;
    /**
     * This is the highest sequence of any snapshot passed to markSent; Math.max stops it from
     * going back if an older snapshot is marked after a newer one.
     */
    private long lastSequence;
    private boolean stopped;

    synchronized AttributeResults getResults() {
        // The maps are copied so that later changes do not alter the snapshot being uploaded, and
        // so markSent can subtract exactly what it held.
        return new AttributeResults(sequence, new HashMap<String, Double>(values), new HashMap<String, Long>(counts),
                new HashMap<Long, Long>(participations));
    }

    /**
     * @return the sequence number of the last results that were sent.
     */
    synchronized long getLastSequence() {
        return lastSequence;
    }

    synchronized void addValue(String name, double value) {
        if (stopped) {
            return;
        }
        Double sum = values.get(name);
        // The value accumulates: adding 2.5 and then 1.5 under one name leaves 4.0 with a count of
        // 2.
        values.put(name, sum == null ? value : sum + value);
        count(name);
    }

    synchronized void setValue(String name, double value) {
        if (stopped) {
            return;
        }
        // The value is overwritten, but the change is still counted, so the count records how many
        // times the name was written.
        values.put(name, value);
        count(name);
    }

    private void count(String name) {
        Long count = counts.get(name);
        counts.put(name, count == null ? 1L : count + 1);
        sequence++;
    }

    synchronized void recordParticipation(long variantId) {
        if (stopped) {
            return;
        }
        Long count = participations.get(variantId);
        participations.put(variantId, count == null ? 1L : count + 1);
        sequence++;
    }

    /**
     * Folds in results computed elsewhere; a key keeps the larger of both, so results are never counted twice.
     */
    synchronized void merge(Map<String, Double> otherValues, Map<String, Long> otherCounts) {
        for (Map.Entry<String, Double> entry : otherValues.entrySet()) {
            Double current = values.get(entry.getKey());
            // Each key is compared on its own, and keys that exist only in this tracker are left
            // as they are.
            if (current == null || current < entry.getValue()) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, Long> entry : otherCounts.entrySet()) {
            Long current = counts.get(entry.getKey());
            if (current == null || current < entry.getValue()) {
                counts.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Drops what the sent results held; what was counted after them stays.
     */
    synchronized void markSent(AttributeResults sent) {
        for (Map.Entry<String, Long> entry : sent.getCounts().entrySet()) {
            String name = entry.getKey();
            Long count = counts.get(name);
            if (count == null) {
                continue;
            }
            // If no more was counted since the snapshot, the name is dropped entirely. For
            // example, with count 5 and sum 10.0 here and count 3 and sum 6.0 in the snapshot, the
            // else branch leaves count 2 and sum 4.0.
            if (count <= entry.getValue()) {
                counts.remove(name);
                values.remove(name);
            } else {
                counts.put(name, count - entry.getValue());
                values.put(name, values.get(name) - sent.getValues().get(name));
            }
        }
        for (Map.Entry<Long, Long> entry : sent.getParticipations().entrySet()) {
            Long count = participations.get(entry.getKey());
            if (count == null) {
                continue;
            }
            if (count <= entry.getValue()) {
                participations.remove(entry.getKey());
            } else {
                participations.put(entry.getKey(), count - entry.getValue());
            }
        }
        lastSequence = Math.max(lastSequence, sent.getSequence());
    }

    synchronized void stop() {
        stopped = true;
    }
}
