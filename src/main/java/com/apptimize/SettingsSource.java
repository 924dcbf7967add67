/*
 * Read-only lookups of named values, enabled names, attributes and URL templates.
 */
package com.apptimize;

import java.util.Map;

public interface SettingsSource {
    boolean hasValue(String key);

    Object getValue(String key);

    boolean isEnabled(String name);

    Map<String, Object> getAttributes();

    Map<String, Object> getUrlTemplates();

}
