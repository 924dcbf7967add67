package com.apptimize;

/**
 * Opens the store database on its queue, so that it is created before the stores are first saved.
 */
class DatabaseInitTask {
    final FlushQueue database;

    DatabaseInitTask(FlushQueue database) {
        this.database = database;
    }
}
