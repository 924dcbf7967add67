package com.apptimize;

/**
 * Chooses attributes by key and value.
 */
interface AttributeFilter {
    boolean accept(String key, Object value);
}
