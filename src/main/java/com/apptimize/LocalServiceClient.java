/*
 * EventSink that keeps everything in-process. getStatus returns 0, and flush, recordBreadcrumb,
 * pause and stop do nothing. recordEvent flushes the state of the config entry named by the event
 * key. start calls back the listener stored by recordSession.
 */
package com.apptimize;

class LocalServiceClient extends EventSink {
    private ConfigStore configStore;
    private UpdateListener listener = null;

    public LocalServiceClient(ConfigStore configStore) {
        super();
        this.configStore = configStore;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void flush() {
        // no-op
    }

    @Override
    public void recordEvent(String eventKey, String eventId, long timestamp, Object[] payload) {
        // Only eventKey is used; eventId, timestamp and payload are dropped.
        configStore.getEntry(eventKey).getState().flush();
    }

    @Override
    public void recordBreadcrumb(String eventIdentifier, String breadcrumbId, long timestamp, Object[] supplementaryData) {

    }

    @Override
    public void recordSession(UpdateListener sessionDelegate) {
        listener = sessionDelegate;
    }

    @Override
    public void start() {
        // A start before any recordSession finds listener still null and does nothing.
        if (listener != null) {
            listener.onUpdate();
        }
    }

    @Override
    public void pause() {
        // no-op
    }

    @Override
    public void stop() {
        // no-op
    }
}
