package com.apptimize;

/**
 * Decides whether a user falls inside each rollout gate: the bucket comes from the allocation node
 * (StateSnapshot) above the gate.
 */
public class GateEvaluator extends RuleEvaluator<GateCondition, Boolean> {
    private final String userId;
    private Integer bucket;

    public GateEvaluator(String userId) {
        super(GateCondition.class, true);
        this.userId = userId;
    }

    @Override
    boolean apply(Object node) {
        if (node instanceof StateSnapshot) {
            bucket = ((StateSnapshot) node).computeHash(userId);
        }
        return super.apply(node);
    }

    @Override
    protected Boolean evaluate(GateCondition value) {
        return bucket != null && value.contains(bucket);
    }
}
