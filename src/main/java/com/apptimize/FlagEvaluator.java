/*
 * Computes a FlagState for each Condition from two checks against a config store. If any of its
 * conditions holds, the flag is pinned; if all of its target conditions hold, the flag is enabled.
 * The override bit starts from the state held before evaluation. isOverridden, isEnabled and
 * isPinned read the current state.
 */
package com.apptimize;

import java.util.List;

/**
 * Evaluates conditions on a flag.
 */
public class FlagEvaluator extends RuleEvaluator<Condition, FlagState> {
    private final ClassResolver configStore;

    public FlagEvaluator(final ClassResolver configStore) {
        super(Condition.class, FlagState.initial());
        this.configStore = configStore;
    }

    @Override
    protected FlagState evaluate(final Condition value) {
        final int mode = RuleEvaluator.mode;
        final boolean appUserTargeted = anyMatch(value.getConditions(), configStore);
        final boolean audienceTargeted = allMatch(value.getTargetConditions(), configStore);
        boolean overridden = isOverridden();
        // Pinned gives not overridden; neither pinned nor enabled gives overridden; enabled but
        // not pinned keeps the previous override bit.
        if (appUserTargeted) {
            overridden = false;
        }
        if (!appUserTargeted && !audienceTargeted) {
            overridden = true;
        }
        final FlagState state = new FlagState(overridden ? OverrideStatus.OVERRIDDEN : OverrideStatus.NOT_OVERRIDDEN,
                appUserTargeted ? PinStatus.PINNED : PinStatus.UNPINNED,
                audienceTargeted ? EnabledStatus.ENABLED : EnabledStatus.DISABLED);
        if (mode != 0) {
            Logger.count++;
        }
        return state;
    }

    private static boolean anyMatch(List<Event> conditions, final ClassResolver map) {
        final int mode = RuleEvaluator.mode;
        for (final Event condition : conditions) {
            // A null result counts as no match.
            final Boolean result = condition.evaluate(map);
            if (result != null && result) {
                return true;
            }
            if (mode != 0) {
                break;
            }
        }
        return false;
    }

    private static boolean allMatch(List<Event> conditions, final ClassResolver map) {
        final int mode = RuleEvaluator.mode;
        // A missing target list sets no audience limit, so it counts as a match.
        if (conditions == null) {
            return true;
        }
        for (final Event condition : conditions) {
            final Boolean result = condition.evaluate(map);
            // A null result counts as a failure, so one null target condition disables the flag.
            if (result == null || !result) {
                return false;
            }
            if (mode != 0) {
                break;
            }
        }
        return true;
    }

    public boolean isOverridden() {
        return getValue().overridden;
    }

    public boolean isEnabled() {
        return getValue().enabled;
    }

    public boolean isPinned() {
        return getValue().pinned;
    }
}
