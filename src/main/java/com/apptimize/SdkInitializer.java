/*
 * Decides at start-up whether forced diagnostic logging is on for this device and process, and
 * carries diagnostic state between launches. When verbose or multiProcess is set, the constructor
 * resolves the process name, reads a process snapshot and a backup snapshot, and sets a cached
 * payload in one of three ways: from a cache file, from the snapshot value, or from the two
 * snapshot times. It then checks this device's id against stored excluded and forced-in sets.
 * updateFromResponse can later switch logging on, logWithLevel forwards messages only while it is
 * on, and flushToTracker reports what the constructor found as diagnostic events. Stored sets are
 * JSON arrays of strings kept in DeviceInfo under string keys.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitializer
{
    /**
     * Indexes into this array serve as storage keys, file prefixes and message parts throughout
     * the class; the static block fills it before any constructor runs.
     */
    private static final String[] STRINGS;
    private static final String logTag;

    // Strings are stored XOR-encoded and decoded once when the class loads
    static
    {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            // Each entry is decoded on its own, so an index in encoded is the same index used by
            // the code below.
            STRINGS[index] = decode(encoded[index]);
        }
        logTag = SdkInitializer.class.getSimpleName();
    }

    private final Context context;
    private final File cacheFile;
    /**
     * Shared between threads; isEnabled, setEnabled and updateFromResponse read or change it while
     * holding this object's lock.
     */
    private boolean enabled;
    private boolean forcedIn;
    /**
     * Set only in the constructor; it is false on the fast path, or true when this device's id is
     * in the stored excluded set.
     */
    private final boolean excluded;
    private final boolean verbose;
    /**
     * Stays empty when the process is not looked up or no match is found, and the three key
     * builders pick their short form in that case.
     */
    private String processName = "";

    /**
     * Cleared by flushToTracker once reported, so a recovered snapshot is reported at most once
     * per instance.
     */
    DatedValue currentSnapshot = null;
    DatedValue backupSnapshot = null;
    private String cachedPayload = null;

    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key repeats every five characters as 43, 57, 2, 30, 114; for example, character
            // 7 gives 7 % 5 = 2, so key 2. XOR undoes itself, so the same routine both encodes and
            // decodes.
            switch (i % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    public SdkInitializer(Context context, ExecutionContext executionContext, boolean multiProcess, boolean verbose)

    {
        // Keeps the application context so the instance does not hold on to a shorter-lived
        // component context.
        this.context = context.getApplicationContext();
        this.verbose = verbose;
        // Fast path: without verbose or multi-process mode, no snapshots or files are read and
        // logging starts enabled.
        if (!verbose && !multiProcess)
        {
            cacheFile = null;
            excluded = false;
            cachedPayload = null;
            forcedIn = false;
            enabled = true;
            return;
        }

        // The process name must be set before the snapshot keys and the cache file name are built
        // below, because all three depend on it.
        if (multiProcess)
        {
            try
            {
                int pid = Process.myPid();
                // Any failure, such as a missing service or a null process list, is caught and
                // leaves processName empty.
                ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[7]);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
                {
                    if (processInfo.pid == pid)
                    {
                        processName = processInfo.processName;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // the process name is optional; keep the default
            }
        }

        currentSnapshot = SnapshotStore.readSnapshot(context, executionContext, buildProcessKey());
        if (currentSnapshot != null)
        {
            Logger.consoleDebug(logTag, STRINGS[12] + currentSnapshot.getTimestamp().getTime() + " " + currentSnapshot.getTimestamp() + STRINGS[4] + currentSnapshot.getValue());
        }

        backupSnapshot = SnapshotStore.readBackupSnapshot(context, executionContext, buildBackupKey());
        if (backupSnapshot != null)
        {
            Logger.consoleDebug(logTag, STRINGS[13] + backupSnapshot.getTimestamp().getTime() + " " + backupSnapshot.getTimestamp());
        }

        cacheFile = new File(context.getCacheDir(), buildCacheFileName());
        // A payload found in the cache file is recorded and the file is then deleted, so the next
        // launch does not pick it up again.
        cachedPayload = readPayloadFile();
        if (cachedPayload != null)
        {
            recordPayloadSent();
            cacheFile.delete();
        }
        // A non-empty snapshot whose first token matches the expected marker also yields a
        // payload, which replaces one read from the file.
        if (currentSnapshot != null && currentSnapshot.getValue() != null && currentSnapshot.getValue().length() > 0)
        {
            String[] tokens = currentSnapshot.getValue().split("");
            if (tokens.length > 0)
            {
                if (tokens[0].equals(STRINGS[9]))
                {
                    this.cachedPayload = STRINGS[8];
                    recordPayloadSent();
                }
            }
        }

        // Taken only when no payload was found yet. For example, a current time of 100000 ms and a
        // backup time of 70000 ms give 70000 + 60000 = 130000, which is greater than 100000, so a
        // payload is set.
        if (cachedPayload == null && currentSnapshot != null && backupSnapshot != null &&
             currentSnapshot.getTimestamp().getTime() < backupSnapshot.getTimestamp().getTime() + DateUtils.MINUTE_IN_MILLIS)
        {
            this.cachedPayload = STRINGS[11];
            recordPayloadSent();
        }

        Set<String> excludedGenerators = loadStoredSet(STRINGS[6]);
        excluded = excludedGenerators.contains(DeviceIdProvider.getDeviceId());
        Logger.consoleDebug(logTag, STRINGS[5] + excluded + STRINGS[14] + excludedGenerators);
        Set<String> forceInGenerators = loadStoredSet(STRINGS[10]);
        forcedIn = forceInGenerators.contains(DeviceIdProvider.getDeviceId());
        // On this path logging starts on only for a forced-in device; updateFromResponse can
        // switch it on later.
        enabled = forcedIn;
    }

    /**
     * Reads the persisted payload file.
     * Returns null if the file is missing or cannot be read.
     */
    public String readPayloadFile() {

        // A missing file returns null before a Scanner is opened.
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, STRINGS[32]);
            // The first token is returned; on an empty file next throws, and the catch below logs
            // this and returns null.
            return scanner.useDelimiter(STRINGS[33]).next();
        } catch (Exception e) {
            Logger.consoleDebug(logTag, STRINGS[31] + e);
        } finally
        {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    /**
     * Logs the cached payload and adds this device's id to the stored set.
     */
    private void recordPayloadSent() {
        // Loads the stored set, adds this device's id (adding an id that is already there changes
        // nothing) and writes the set back as a JSON array.
        String id = DeviceIdProvider.getDeviceId();
        Logger.forcedWarn(logTag, STRINGS[28] + cachedPayload);
        Set<String> qualCache = loadStoredSet(STRINGS[29]);
        qualCache.add(id);
        saveStoredSet(STRINGS[27], new JSONArray(qualCache).toString());
    }

    /**
     * Stores the set read from the server message and enables the SDK
     * when this device's id is listed in the message.
     */
    public void updateFromResponse(JSONObject message)
    {
        // Parsed outside the try block so that the finally block can check it even if storing the
        // other set throws.
        Set<String> forceInIds = parseStringSet(message, STRINGS[17]);
        try
        {
            Set<String> instacauseToParse = parseStringSet(message, STRINGS[16]);
            saveStoredSet(STRINGS[18], new JSONArray(instacauseToParse).toString());
        }
        finally
        {
            if (forceInIds.contains(DeviceIdProvider.getDeviceId())) {
                boolean changed = false;
                synchronized (this) {
                    // changed is true only when logging goes from off to on, and the callback is
                    // called after the lock is released.
                    changed = !enabled;
                    enabled = true;
                    forcedIn = true;
                }
                if (changed) {
                    Apptimize.onEnabled();
                }
            }
        }
    }

    private String buildCacheFileName()
    {
        // With no process name the file name is a prefix plus the device id; otherwise it is a
        // second prefix, the process name and the device id.
        return processName.equals("") ? STRINGS[26] + DeviceIdProvider.getDeviceId() : STRINGS[25] + processName + "" + DeviceIdProvider.getDeviceId();
    }

    private String buildProcessKey()
    {
        return processName.equals("") ? STRINGS[23] : STRINGS[24] + processName;
    }

    private String buildBackupKey()
    {
        return processName.equals("") ? STRINGS[34] : STRINGS[35] + processName;
    }

    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    public String getCachePath(Context context)
    {
        // Returns the path of the snapshot file for this process key, not the path of cacheFile.
        return SnapshotStore.getSnapshotFile(context, buildProcessKey()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean logWithLevel(ApptimizeOptions.LogLevel level, String tag, String message)
    {
        if (isEnabled())
        {
            String finalMessage = "";
            // The prefix is picked in this order: forced-in with the device id first, then
            // verbose, then the default.
            if (forcedIn)
            {
                finalMessage = STRINGS[21] + DeviceIdProvider.getDeviceId() + STRINGS[22];
            }
            else if (verbose)
            {
                finalMessage = STRINGS[19];
            }
            else
            {
                finalMessage = STRINGS[20];
            }

            finalMessage += message;

            // Once enabled every level returns true, including levels that reach default; false
            // means only that logging was off.
            switch(level)
            {
                case ERROR:
                    Logger.forcedConsoleError(tag, finalMessage);
                    return true;
                case WARNING:
                    Logger.forcedConsoleWarn(tag, finalMessage);
                    return true;
                case INFO:
                    Logger.forcedConsoleInfo(tag, finalMessage);
                    return true;
                case DEBUG:
                    Logger.forcedConsoleDebug(tag, finalMessage);
                    return true;
                case VERBOSE:
                    Logger.forcedConsoleVerbose(tag, finalMessage);
                    return true;
                default:
                    return true;
            }
        }
        return false;
    }

    public synchronized boolean writeCacheFile(String message)
    {
        boolean success = true;

        FileOutputStream output = null;
        try
        {
            // FileOutputStream without append replaces any earlier contents of the file.
            output = new FileOutputStream(cacheFile);
            // getBytes with a charset name throws UnsupportedEncodingException, a subclass of
            // IOException, so an unknown charset also returns false.
            byte[] bytes = message.getBytes(STRINGS[0]);
            output.write(bytes, 0, bytes.length);
            output.flush();
        }
        catch (IOException e)
        {
            success = false;
        }
        finally
        {
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    // A failed close also returns false, even after a successful write.
                    success = false;
                }
            }
        }
        return success;
    }

    public synchronized void deleteCacheFile()
    {
        cacheFile.delete();
    }

    public synchronized boolean canUpload()
    {
        // True only for a device that is neither excluded nor enabled.
        return !excluded && !enabled;
    }

    private synchronized Set<String> loadStoredSet(String key)
    {
        Set<String> storedSet = new HashSet<String>();

        // A missing key yields null, which gives an empty set.
        String serialized = DeviceInfo.getInstance().getString(context, key, null);
        if (serialized != null)
        {
            try
            {
                JSONArray json = new JSONArray(serialized);
                for (int i = 0; i < json.length(); i++)
                {
                    storedSet.add(json.getString(i));
                }
            }
            catch(JSONException e)
            {
                // On malformed JSON the error is logged, and any elements added before it stay in
                // the returned set.
                Logger.error(logTag, STRINGS[30], e);
            }
        }

        return storedSet;
    }

    private synchronized void saveStoredSet(String setKey, String serialized)
    {
        DeviceInfo.getInstance().putString(context, setKey, serialized);
    }

    private static Set<String> parseStringSet(JSONObject object, String key)
    {
        Set<String> parsedSet = new HashSet<String>();

        // optJSONArray returns null when the key is absent or its value is not an array, which
        // gives an empty set.
        JSONArray json = object.optJSONArray(key);
        if (json != null)
        {
            for (int i = 0; i < json.length(); i++)
            {
                try
                {
                    parsedSet.add(json.getString(i));
                }
                catch(JSONException e)
                {
                    // A bad element is logged and skipped, and the loop goes on with the next one.
                    Logger.error(logTag, STRINGS[15], e);
                }
            }
        }

        return parsedSet;
    }

    public void flushToTracker(ExecutionContext executionContext)
    {
        if (currentSnapshot != null)
        {
            Map<String, Object> data = new HashMap<String, Object>();
            if (currentSnapshot.getValue() != null && currentSnapshot.getValue().length() > 0)
            {
                data.put(STRINGS[36], currentSnapshot.getValue());
            }
            executionContext.getOwner().reportEventWithData(DiagnosticEvent.SNAPSHOT_RECOVERED, data);
            currentSnapshot = null;
        }

        // A non-empty payload is sent with its data; otherwise an excluded device still reports
        // the event, but without data.
        if (cachedPayload != null && cachedPayload.length() != 0)
        {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(STRINGS[37], cachedPayload);
            executionContext.getOwner().reportEventWithData(DiagnosticEvent.CACHED_PAYLOAD, data);
        } else
        {
            if (excluded)
            {
                executionContext.getOwner().reportEvent(DiagnosticEvent.CACHED_PAYLOAD);
            }
        }
    }

    public static void cleanupOldFiles(Context context, ExecutionContext executionContext)
    {
        // listFiles returns null when the path is not a directory or cannot be read, so the loop
        // is skipped.
        File[] snapshots = SnapshotStore.getSnapshotDirectory(context).listFiles();
        if (snapshots != null && snapshots.length > 0)
        {
            for (File file : snapshots)
            {
                if (file.getName().startsWith(STRINGS[2]) || file.getName().startsWith(STRINGS[3]) || file.getName().startsWith(STRINGS[1]))
                {
                    // The file name itself is used as the snapshot key.
                    SnapshotStore.readSnapshot(context, executionContext, file.getName());
                }
            }
        }
    }
}
