/*
 * While the runtime is running, updates the session manager's current session connection if one
 * exists; otherwise does nothing.
 */
package com.apptimize;

class EnvironmentRunnable implements Runnable {
    final SessionManager sessionManager;
    final ExecutionContext env;

    EnvironmentRunnable(SessionManager sessionManager, ExecutionContext env) {
        this.sessionManager = sessionManager;
        this.env = env;
    }

    @Override
    public void run() {
        if (!env.getRuntime().isRunning()) {
            return;
        }

        // The field is read once into a local, so the null check and the update call see the same
        // connection.
        SessionConnection sessionConnection = sessionManager.sessionConnection;
        if (sessionConnection != null) {
            sessionConnection.update();
        }
    }

}
