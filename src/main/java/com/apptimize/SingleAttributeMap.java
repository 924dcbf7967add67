package com.apptimize;

import java.util.HashMap;

/**
 * The attributes of one set call: a single key and its value.
 */
class SingleAttributeMap extends HashMap<String, Object> {
    SingleAttributeMap(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
