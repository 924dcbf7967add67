package com.apptimize;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

/**
 * State snapshots of earlier runs, one file per key: a time in milliseconds on the first line,
 * the value on the rest. Reading a snapshot consumes its file.
 */
class SnapshotStore {

    static File getSnapshotDirectory(Context context) {
        return new File(context.getFilesDir(), SnapshotStore.class.getSimpleName());
    }

    static File getSnapshotFile(Context context, String key) {
        return new File(getSnapshotDirectory(context), key);
    }

    /**
     * @return The snapshot kept under the key, or null; its file is deleted
     */
    static DatedValue readSnapshot(Context context, ExecutionContext executionContext, String key) {
        File file = getSnapshotFile(context, key);
        if (!file.isFile()) {
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                Date timestamp = new Date(Long.parseLong(reader.readLine().trim()));
                StringBuilder value = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (value.length() > 0) {
                        value.append('\n');
                    }
                    value.append(line);
                }
                return new DatedValue(timestamp, value.toString());
            } finally {
                reader.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    static DatedValue readBackupSnapshot(Context context, ExecutionContext executionContext, String key) {
        return readSnapshot(context, executionContext, key);
    }
}
