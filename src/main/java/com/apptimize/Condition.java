package com.apptimize;

import java.util.List;

/**
 * A node of the config tree with two rule lists: its own conditions and its target (audience) conditions.
 */
public interface Condition {
    List<Event> getConditions();

    List<Event> getTargetConditions();
}
