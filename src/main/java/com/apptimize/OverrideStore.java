package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The trigger results that hold from one evaluation to the next.
 */
class OverrideStore {
    private final Map<String, Boolean> overrides;

    OverrideStore() {
        this(Collections.<String, Boolean>emptyMap());
    }

    OverrideStore(Map<String, Boolean> overrides) {
        this.overrides = Collections.unmodifiableMap(new HashMap<String, Boolean>(overrides));
    }

    Map<String, Boolean> getOverrides() {
        return overrides;
    }
}
