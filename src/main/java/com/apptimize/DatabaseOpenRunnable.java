package com.apptimize;

class DatabaseOpenRunnable implements Runnable {
    final DatabaseInitTask outer;

    DatabaseOpenRunnable(DatabaseInitTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The creating flag is set only while the database is opened.
        this.outer.database.creating = true;
        this.outer.database.getWritableDatabase();
        this.outer.database.creating = false;
    }
}
