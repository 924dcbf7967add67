package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A leaf of the config tree that holds a batch of events.
 */
public class EventBatch implements ChildComponent {
    private final List<Event> events;

    public EventBatch(List<Event> events) {
        this.events = Collections.unmodifiableList(events);
    }

    public List<Event> getEvents() {
        return events;
    }

    @Override
    public boolean accept(AttributeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ChildComponent> getChildren() {
        return Collections.emptyList();
    }
}
