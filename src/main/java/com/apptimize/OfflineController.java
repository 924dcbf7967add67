/*
 * Holds an offline flag, saves it with DeviceInfo under a fixed key, and answers whether network
 * calls should be skipped. The constructor reads the saved flag and, when a non-null value is
 * passed, overrides it and saves it again through setOfflineMode. Each mode change also goes
 * through a proxy built around setOffline, which is called with the new checksum, and the checksum
 * is 1 when offline and 0 otherwise.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class OfflineController implements SyncedStore {

    private final static String TAG = OfflineController.class.getSimpleName();

    private boolean offline = false;

    private ExecutionContext sdkConfig;
    private final Context context;
    private ProxyHook eventSender;

    public OfflineController(Context context, Boolean offline, ExecutionContext sdkConfig) {
        this.context = context.getApplicationContext();
        this.sdkConfig = sdkConfig;
        try {
            // Registers setOffline, found by reflection, under one name with the proxy builder; if
            // lookup fails, the error is logged.
            this.eventSender = new ProxyFactory(this)
                    .register(strings[8], OfflineController.class.getDeclaredMethod("setOffline", boolean.class))
                    .build(sdkConfig.getRuntime());
        } catch (NoSuchMethodException e) {
            Logger.forcedError(TAG, strings[7], e);
        }
        this.offline = DeviceInfo.getInstance().getBoolean(context, strings[0], false);
        // A null argument keeps the saved value without writing it again.
        if (offline != null) {
            setOfflineMode(offline);
        }
    }

    @Override
    public synchronized long checksum() {
        return offline ? 1 : 0;
    }

    @Override
    public void sendChecksum() {}

    @Override
    public void sync() {}

    @Override
    public void flush() {}

    /**
     * Returns true when offline mode is on; otherwise it asks ConnectivityManager only if the
     * permission in strings[5] is granted, and without that permission it reports the network as
     * available.
     */
    public synchronized boolean isNetworkUnavailable() {
        if (offline) {
            Logger.forcedConsoleDebug(TAG, strings[4]);
            return true;
        }

        String permission = strings[5];
        if( context.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(strings[2]);
            final NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            // Having no active network, or one that is neither connected nor connecting, counts as
            // unavailable.
            boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if( !connected )
                Logger.forcedConsoleDebug(TAG, strings[3]);

            return !connected;
        } else {
            return false;
        }
    }

    public synchronized boolean isOffline() {
        return offline;
    }

    private synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized void setOfflineMode(final boolean offline) {
        setOffline(offline);
        // checksum() is read after setOffline, so the proxy receives the new state (1 or 0) along
        // with the value.
        eventSender.invoke(strings[1], checksum(), new Object[]{offline});
        DeviceInfo.getInstance().putBoolean(context, strings[0], offline);
    }

    private static final String[] strings = decode(new String[]{"mdGO]_Cllz", "k_GBX[cg]xql]\\SAE]SG", "nqQAzI", "Bp[ZC\\rYulJ_[zyw",
            "CmIwPrFKSARCkpOk}h~G]SLDoku`lg]", "~uoEtYpW`_DsGfqz]]ZInD{[Wnnz@Ubc]", "amw|]t]tCf\\SqNVpn\\brZ", "tconU]u\\APLmNU", ""});

    // Each string is stored with its characters XOR-masked by a repeating five-value key.
    private static String[] decode(final String[] masked) {
        final String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            final char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ maskAt(i));
            }
            result[n] = new String(chars).intern();
        }
        return result;
    }

    /**
     * The key value repeats every five characters, so position 7 uses the same value as position
     * 2.
     */
    private static int maskAt(final int position) {
        switch (position % 5) {
            case 0:
                return 91;
            case 1:
                return 31;
            case 2:
                return 36;
            case 3:
                return 24;
            default:
                return 120;
        }
    }
}
