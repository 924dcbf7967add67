/*
 * Visitor that accepts only an IdCondition whose variant id equals variantId. It stores the match
 * in the shared AtomicReference for the caller to read afterwards; other node kinds return false
 * through NoOpVisitor.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantFinder extends NoOpVisitor {

    final AtomicReference found;
    final LocalMetaData metaData;
    final long variantId;

    VariantFinder(LocalMetaData metaData, long variantId, AtomicReference found) {
        super();
        this.metaData = metaData;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean visit(IdCondition condition) {
        boolean accepted = condition.getVariantId() == variantId;
        if (accepted) {
            found.set(condition);
        }
        return accepted;
    }
}
