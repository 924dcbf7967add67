package com.apptimize;

class DatabaseOpenRunnable implements Runnable {
    final DatabaseInitTask initTask;

    DatabaseOpenRunnable(DatabaseInitTask initTask) {
        this.initTask = initTask;
    }

    @Override
    public void run() {
        // The creating flag is set only while the database is opened.
        this.initTask.database.creating = true;
        this.initTask.database.getWritableDatabase();
        this.initTask.database.creating = false;
    }
}
