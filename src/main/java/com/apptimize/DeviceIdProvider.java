package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The id of this install, made once and kept in {@link DeviceInfo}; and small map helpers.
 */
class DeviceIdProvider {
    private static final String idKey = DeviceIdProvider.class.getSimpleName();
    private static String deviceId;

    /**
     * Loads the stored id, or makes and stores a new one.
     */
    static synchronized void init(Context context) {
        String id = DeviceInfo.getInstance().getString(context, idKey, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            DeviceInfo.getInstance().putString(context, idKey, id);
        }
        deviceId = id;
    }

    /**
     * @return The install's id; a new one for this run only until {@link #init} loads it
     */
    static synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    /**
     * @return A copy of the map with each key cast to the given type
     */
    static <K> Map<K, Object> convertKeys(Map<?, ?> map, Class<K> keyType) {
        Map<K, Object> result = new HashMap<K, Object>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(keyType.cast(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * @return A copy of the map with each value cast to the given type
     */
    static <V> Map<String, V> castValues(Map<String, ?> map, Class<V> valueType) {
        Map<String, V> result = new HashMap<String, V>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            result.put(entry.getKey(), valueType.cast(entry.getValue()));
        }
        return result;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
