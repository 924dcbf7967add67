package com.apptimize;

public class NoOpVisitor implements AttributeVisitor {

    @Override
    public boolean visit(LocalMetaData metaData) {
        return false;
    }

    @Override
    public boolean visit(ActionSet undoActions) {
        return false;
    }

    @Override
    public boolean visit(StateSnapshot stateSnapshot) {
        return false;
    }

    @Override
    public boolean visit(GateCondition bc) {
        return false;
    }

    @Override
    public boolean visit(IdCondition ic) {
        return false;
    }

    @Override
    public boolean visit(TestHelper testHelper) {
        return false;
    }

    @Override
    public boolean visit(ConditionalRule crule) {
        return false;
    }

    @Override
    public boolean visit(BatchRequest2 batchRequest2) {
        return false;
    }

}
