package com.apptimize;

public class NoOpVisitor implements AttributeVisitor {

    @Override
    public boolean accept(LocalMetaData metaData) {
        return false;
    }

    @Override
    public boolean accept(ActionSet undoActions) {
        return false;
    }

    @Override
    public boolean accept(StateSnapshot stateSnapshot) {
        return false;
    }

    @Override
    public boolean accept(GateCondition bc) {
        return false;
    }

    @Override
    public boolean accept(IdCondition ic) {
        return false;
    }

    @Override
    public boolean accept(TestHelper testHelper) {
        return false;
    }

    @Override
    public boolean accept(ConditionalRule crule) {
        return false;
    }

    @Override
    public boolean accept(BatchRequest2 batchRequest2) {
        return false;
    }

}
