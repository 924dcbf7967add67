/*
 * Two states, enabled or disabled; FlagState turns ENABLED into true.
 */
package com.apptimize;

public enum EnabledStatus {
    ENABLED, DISABLED
}
