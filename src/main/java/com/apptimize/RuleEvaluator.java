package com.apptimize;

/**
 * A visitor that evaluates the tree nodes of one type; the last result is its current value.
 */
public abstract class RuleEvaluator<T, R> extends NoOpVisitor {
    public static int mode;

    private final Class<T> type;
    private R value;

    protected RuleEvaluator(Class<T> type, R initial) {
        this.type = type;
        this.value = initial;
    }

    public R getValue() {
        return value;
    }

    void setValue(R value) {
        this.value = value;
    }

    protected abstract R evaluate(T value);

    /**
     * Evaluates the node if it is of this evaluator's type. Never stops the walk.
     */
    boolean apply(Object node) {
        if (type.isInstance(node)) {
            value = evaluate(type.cast(node));
        }
        return false;
    }

    @Override
    public boolean visit(LocalMetaData metaData) {
        return apply(metaData);
    }

    @Override
    public boolean visit(ActionSet actionSet) {
        return apply(actionSet);
    }

    @Override
    public boolean visit(StateSnapshot stateSnapshot) {
        return apply(stateSnapshot);
    }

    @Override
    public boolean visit(GateCondition gateCondition) {
        return apply(gateCondition);
    }

    @Override
    public boolean visit(IdCondition idCondition) {
        return apply(idCondition);
    }

    @Override
    public boolean visit(TestHelper testHelper) {
        return apply(testHelper);
    }

    @Override
    public boolean visit(ConditionalRule rule) {
        return apply(rule);
    }

    @Override
    public boolean visit(EventBatch batch) {
        return apply(batch);
    }
}
