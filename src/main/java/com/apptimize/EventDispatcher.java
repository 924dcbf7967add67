package com.apptimize;

/**
 * Reports an internal event to the library's owner and runs the task that deals with it.
 */
class EventDispatcher {
    private final ContextOwner owner;

    EventDispatcher(ContextOwner owner) {
        this.owner = owner;
    }

    void dispatch(DiagnosticEvent type, Runnable task) {
        owner.reportEvent(type);
        task.run();
    }
}
