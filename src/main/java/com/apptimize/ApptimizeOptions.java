package com.apptimize;

/**
 * Settings an app hands to {@link Apptimize#setup}.
 */
public class ApptimizeOptions {

    /**
     * Log levels, least severe first; messages below the set level are not logged.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        public String getTag() {
            return name();
        }
    }

    private String deviceName;
    private boolean multiprocessModeEnabled = false;
    private LogLevel logLevel = LogLevel.VERBOSE;
    private boolean visualChangesEnabled = true;
    private boolean thirdPartyEventImportingEnabled = true;
    private Long updateMetaDataTimeout;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public void setMultiprocessModeEnabled(boolean enabled) {
        this.multiprocessModeEnabled = enabled;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isVisualChangesEnabled() {
        return visualChangesEnabled;
    }

    public void setVisualChangesEnabled(boolean enabled) {
        this.visualChangesEnabled = enabled;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }

    public void setThirdPartyEventImportingEnabled(boolean enabled) {
        this.thirdPartyEventImportingEnabled = enabled;
    }

    /**
     * @return How long setup waits for the first metadata in milliseconds, or null for no wait
     */
    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public void setUpdateMetaDataTimeout(Long timeoutMillis) {
        this.updateMetaDataTimeout = timeoutMillis;
    }
}
