package com.apptimize;

import java.util.List;

/**
 * The parent of a tracked view: the changes that reach it and its path.
 */
interface Callback {
    DecisionTree getResult();

    /**
     * @return a new list, which the caller may extend
     */
    List<Component> getPathEntries();
}
