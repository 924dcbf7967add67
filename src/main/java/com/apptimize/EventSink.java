/*
 * An abstract contract for recording events, breadcrumbs and sessions, for start, pause, stop and
 * flush lifecycle control, and for reporting an int status.
 */
package com.apptimize;

abstract class EventSink {

    abstract void recordEvent(String eventName, String arg, long value, Object[] args);

    abstract void recordBreadcrumb(String eventName, String arg, long value, Object[] args);

    abstract void recordSession(UpdateListener listener);

    abstract void start();

    abstract void pause();

    abstract void stop();

    abstract void flush();

    abstract int getStatus();
}
