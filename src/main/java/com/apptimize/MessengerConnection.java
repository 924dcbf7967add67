/*
 * Android service connection callbacks for a ServiceClient: on connect it wraps the binder in a
 * Messenger, stores it on the client and then sends a handshake; on disconnect it logs the
 * component name after a fixed prefix and resets the client.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerConnection implements ServiceConnection {
    final ServiceClient serviceClient;

    MessengerConnection(ServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        serviceClient.serviceMessenger = new Messenger(binder);
        serviceClient.sendHandshake();
    }

    private static final String logPrefix = decode("");

    // The string is stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            // XOR is its own inverse, so one routine serves both ways; position 7 takes key 119
            // because 7 % 5 is 2.
            chars[position] = (char) (chars[position] ^ keyAt(position));
        }
        // intern() returns the pooled instance, so equal results share one object.
        return new String(chars).intern();
    }

    private static int keyAt(int position) {
        switch (position % 5) {
            case 0:
                return 19;
            case 1:
                return 44;
            case 2:
                return 119;
            case 3:
                return 79;
            default:
                return 23;
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        Logger.forcedError(ServiceClient.TAG, logPrefix + name);
        serviceClient.reset();
    }
}
