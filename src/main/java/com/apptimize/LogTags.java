package com.apptimize;

/**
 * Log tags shared by several classes.
 */
class LogTags {
    static final String urlFilter = UrlCollector.class.getSimpleName();
}
