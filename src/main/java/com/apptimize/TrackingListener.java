package com.apptimize;

import java.util.Map;

/**
 * Told of every participation and tracked event.
 */
interface TrackingListener {
    void onParticipation(long variantId);

    void onEvent(String name, AttributeType type, Map<String, Object> parameters);
}
