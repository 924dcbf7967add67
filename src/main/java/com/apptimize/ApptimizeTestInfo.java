/*
 * Holds an immutable record of one test as this device saw it: the test's and variant's names and
 * ids, the participation and enrollment dates, and whether the user participated. Each field is
 * set once in the constructor, and getters expose the names, the variant id and the participation
 * flag.
 */
package com.apptimize;

import java.util.Date;

/**
 * What this device saw of one test: the variant it is enrolled in and when.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final String variantName;
    private final Long variantId;
    private final Date participationDate;
    private final Date enrollmentDate;
    private final boolean participated;

    /**
     * Package-private, so only library code builds these records and apps receive them read-only.
     */
    ApptimizeTestInfo(String testName, Long testId, String variantName, Long variantId,
                      Date participationDate, Date enrollmentDate, boolean participated) {
        this.testName = testName;
        this.testId = testId;
        this.variantName = variantName;
        this.variantId = variantId;
        this.participationDate = participationDate;
        this.enrollmentDate = enrollmentDate;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }

    public Long getVariantId() {
        return variantId;
    }

    public boolean userHasParticipated() {
        return participated;
    }
}
