package com.apptimize;

/**
 * Visits the nodes of the config tree; each method returns true to stop the walk.
 */
public interface AttributeVisitor {
    boolean visit(LocalMetaData metaData);

    boolean visit(ActionSet actionSet);

    boolean visit(StateSnapshot stateSnapshot);

    boolean visit(GateCondition gateCondition);

    boolean visit(IdCondition idCondition);

    boolean visit(TestHelper testHelper);

    boolean visit(ConditionalRule rule);

    boolean visit(EventBatch batch);
}
