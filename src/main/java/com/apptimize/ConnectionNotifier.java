package com.apptimize;

/**
 * Wakes the threads that wait on this class for the server session to become ready.
 */
final class ConnectionNotifier {

    private ConnectionNotifier() {
    }

    static void notifyReady() {
        synchronized (ConnectionNotifier.class) {
            ConnectionNotifier.class.notifyAll();
        }
    }
}
