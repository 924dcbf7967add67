package com.apptimize;

/**
 * A targeting condition of pushed metadata, with the id the server knows it by (null if none).
 */
class MetaDataEvent {
    private final Long id;
    private final Event condition;

    MetaDataEvent(Long id, Event condition) {
        this.id = id;
        this.condition = condition;
    }

    Long getId() {
        return id;
    }

    Event getCondition() {
        return condition;
    }
}
