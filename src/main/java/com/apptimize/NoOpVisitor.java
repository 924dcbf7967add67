package com.apptimize;

/**
 * AttributeVisitor whose every visit overload returns false without reading its argument. A
 * subclass can override just the node kinds it matches, as VariantFinder does with IdCondition,
 * and every other kind stays rejected.
 */
public class NoOpVisitor implements AttributeVisitor {

    @Override
    public boolean visit(LocalMetaData metaData) {
        return false;
    }

    @Override
    public boolean visit(ActionSet actionSet) {
        return false;
    }

    @Override
    public boolean visit(StateSnapshot stateSnapshot) {
        return false;
    }

    @Override
    public boolean visit(GateCondition gateCondition) {
        return false;
    }

    @Override
    public boolean visit(IdCondition idCondition) {
        return false;
    }

    @Override
    public boolean visit(TestHelper testHelper) {
        return false;
    }

    @Override
    public boolean visit(ConditionalRule rule) {
        return false;
    }

    @Override
    public boolean visit(EventBatch batch) {
        return false;
    }

}
