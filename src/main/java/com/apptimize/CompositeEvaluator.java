package com.apptimize;

import java.util.List;

class CompositeEvaluator extends RuleEvaluator<Condition, Boolean> {
    private GateEvaluator rolloutRule;
    private FlagEvaluator flagRule;
    private IdSetEvaluator idRule;

    public CompositeEvaluator(GateEvaluator rolloutRule, FlagEvaluator flagRule, IdSetEvaluator idRule) {
        super(Condition.class, true);
        this.rolloutRule = rolloutRule;
        this.flagRule = flagRule;
        this.idRule = idRule;
    }

    @Override
    boolean apply(Object node) {
        // The three parts see each node first: evaluate reads their values for it.
        rolloutRule.apply(node);
        flagRule.apply(node);
        idRule.apply(node);
        return super.apply(node);
    }

    /**
     * Adds to enabled each IdCondition at or below node that is on. Every node is evaluated with the
     * values of its own path from node; the values are set back when the walk leaves it.
     */
    public void collectEnabled(ChildComponent node, List<IdCondition> enabled) {
        final Boolean value = getValue();
        final Boolean gate = rolloutRule.getValue();
        final FlagState flag = flagRule.getValue();
        final Boolean id = idRule.getValue();
        node.accept(this);
        if (node instanceof IdCondition && getValue()) {
            enabled.add((IdCondition) node);
        }
        for (final ChildComponent child : node.getChildren()) {
            collectEnabled(child, enabled);
        }
        setValue(value);
        rolloutRule.setValue(gate);
        flagRule.setValue(flag);
        idRule.setValue(id);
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
