/*
 * Sets an IdCondition's value to true only when its variant ID is in a fixed set, so an empty set
 * matches nothing.
 */
package com.apptimize;

import java.util.Set;

public class IdSetEvaluator extends RuleEvaluator<IdCondition, Boolean> {

    private final Set<Long> ids;

    public IdSetEvaluator(final Set<Long> ids) {
        super(IdCondition.class, false);
        this.ids = ids;
    }

    public boolean matches() {
        return getValue();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean evaluate(final IdCondition value) {
        return ids.contains(value.getVariantId());
    }
}
