package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * A snapshot of the counted metrics: value sums and counts per event, participations per variant,
 * and the sequence number of the last change they include.
 */
final class AttributeResults {
    private final long sequence;
    private final Map<String, Double> values;
    private final Map<String, Long> counts;
    private final Map<Long, Long> participations;

    AttributeResults(long sequence, Map<String, Double> values, Map<String, Long> counts, Map<Long, Long> participations) {
        this.sequence = sequence;
        this.values = Collections.unmodifiableMap(values);
        this.counts = Collections.unmodifiableMap(counts);
        this.participations = Collections.unmodifiableMap(participations);
    }

    long getSequence() {
        return sequence;
    }

    Map<String, Double> getValues() {
        return values;
    }

    Map<String, Long> getCounts() {
        return counts;
    }

    Map<Long, Long> getParticipations() {
        return participations;
    }
}
