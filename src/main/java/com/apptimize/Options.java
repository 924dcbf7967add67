/*
 * Holds the device settings that metadata carries: four nullable Long limits, four string lists
 * and one string map, all kept in final fields.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Options that metadata carries for the device; a null field is not set.
 */
public class Options {
    /**
     * Every Long here is null and every collection is empty and unmodifiable, so code that reads
     * the defaults needs no null checks on the collections.
     */
    public static final Options DEFAULTS = new Options(null, null, null, null,
            Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList(),
            Collections.<String>emptyList(), Collections.<String, String>emptyMap());

    final Long sizeLimit;
    final Long timeout;
    final Long interval;
    final Long delay;
    final List<String> includes;
    final List<String> excludes;
    final List<String> tags;
    final List<String> keys;
    final Map<String, String> extras;

    /**
     * The caller's lists and map are stored by reference, not copied, so later changes to them
     * show through this object.
     */
    public Options(Long sizeLimit, Long timeout, Long interval, Long delay, List<String> includes, List<String> excludes,
                   List<String> tags, List<String> keys, Map<String, String> extras) {
        this.sizeLimit = sizeLimit;
        this.timeout = timeout;
        this.interval = interval;
        this.delay = delay;
        this.includes = includes;
        this.excludes = excludes;
        this.tags = tags;
        this.keys = keys;
        this.extras = extras;
    }
}
