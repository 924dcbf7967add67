package com.apptimize;

class CompositeEvaluator extends RuleEvaluator<Condition, Boolean> {
    private GateEvaluator rolloutRule;
    private FlagEvaluator flagRule;
    private IdSetEvaluator idRule;

    public CompositeEvaluator() {
        super(Condition.class, true);
    }

    @Override
    protected Boolean evaluate(Condition value) {
        if (idRule.hasIds() && value instanceof IdCondition) {
            // IDs are set and the condition targets by ID, so the ID list alone decides.
            return idRule.matches();
        }

        boolean result = getValue();
        if (!flagRule.isEnabled()) {
            result = false;
        }

        if (value instanceof GateCondition && !rolloutRule.getValue()) {
            result = false;
        }
        if (flagRule.isPinned()) {
            // A pinned flag overrides everything else.
            result = true;
        }
        if (idRule.getValue()) {
            // A match on the ID list overrides everything else.
            result = true;
        }
        return result;
    }
}
