package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Executors;

/**
 * The database that the persisted stores are saved in, shared by the app's processes, and the
 * queue that writes to it one write after another.
 */
class FlushQueue extends SQLiteOpenHelper {
    boolean creating = false;

    private final SerialExecutor queue = new SerialExecutor(Executors.newSingleThreadExecutor());

    FlushQueue(Context context) {
        super(context.getApplicationContext(), FlushQueue.class.getName(), null, 1);
        queue.execute(new DatabaseOpenRunnable(new DatabaseInitTask(this)));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (name TEXT PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    SerialExecutor getQueue() {
        return queue;
    }

    /**
     * @return The value saved under the key, or null
     */
    String read(String key) {
        Cursor cursor = getReadableDatabase().query("records", new String[]{"data"}, "name = ?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves a value under the key; run it on {@link #getQueue()}.
     */
    void write(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("data", value);
        getWritableDatabase().insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Saves a value under the key on {@link #getQueue()}.
     */
    void writeLater(final String key, final String value) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                write(key, value);
            }
        });
    }
}
