/*
 * Builds Options by starting from an existing Options value, layering the non-null fields of
 * further Options over it, and optionally adding one extras entry. merge overrides field by field,
 * with null meaning keep the current value, so the last merge wins. Lists and maps are shared with
 * the Options they came from, and only addExtra copies the extras map before changing it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionsBuilder {

    private Long sizeLimit;
    private Long timeout;
    private Long interval;
    private Long delay;
    private List<String> includes;
    private List<String> excludes;
    private List<String> tags;
    private List<String> keys;
    private Map<String, String> extras;

    public OptionsBuilder(Options options) {
        sizeLimit = options.sizeLimit;
        timeout = options.timeout;
        interval = options.interval;
        delay = options.delay;
        includes = options.includes;
        excludes = options.excludes;
        tags = options.tags;
        keys = options.keys;
        extras = options.extras;
    }

    public static OptionsBuilder defaults() {
        return new OptionsBuilder(Options.DEFAULTS);
    }

    /**
     * A null argument changes nothing; otherwise merging an Options that sets only timeout over
     * the defaults changes timeout and leaves every other field as it was.
     */
    public OptionsBuilder merge(Options options) {
        if (options == null) {
            return this;
        }
        if (options.sizeLimit != null) sizeLimit = options.sizeLimit;
        if (options.timeout != null) timeout = options.timeout;
        if (options.interval != null) interval = options.interval;
        if (options.delay != null) delay = options.delay;
        // Lists are replaced whole, not concatenated, so a second includes list discards the
        // entries of the first.
        if (options.includes != null) includes = options.includes;
        if (options.excludes != null) excludes = options.excludes;
        if (options.tags != null) tags = options.tags;
        if (options.keys != null) keys = options.keys;
        if (options.extras != null) extras = options.extras;

        return this;
    }

    public OptionsBuilder addExtra(String value) {
        if (value != null) {
            // Copying before put keeps the map shared with the source Options unchanged; new
            // HashMap throws NullPointerException if extras is null.
            Map<String, String> newExtras = new HashMap<>(extras);
            // The key is always the same, so a second addExtra overwrites the value from the
            // first.
            newExtras.put(extrasKey, value);
            extras = newExtras;
        }
        return this;
    }

    public Options build() {
        return new Options(sizeLimit,
                              timeout,
                              interval,
                              delay,
                              includes,
                              excludes,
                              tags,
                              keys,
                              extras);
    }
    private final static String extrasKey;

    // Decodes the extras key.
    static {
        char[] chars = "".toCharArray();
        int[] key = {35, 26, 100, 81, 8};
        for (int pos = 0; pos < chars.length; pos++) {
            chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
        }
        extrasKey = new String(chars).intern();
    }
}
