package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The experiment manager's state that outlives the process: the forced variant ids, the device, and
 * the id (version) and configuration of the metadata the experiments were last run from. Immutable.
 */
final class PersistedState {
    private final Set<Long> enrolledIds;
    private final JSONObject device;
    private final Long currentId;
    private final BaseConfig config;

    PersistedState(Set<Long> enrolledIds, JSONObject device, Long currentId, BaseConfig config) {
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.device = device;
        this.currentId = currentId;
        this.config = config;
    }

    /**
     * @return a modifiable copy of the forced variant ids.
     */
    Set<Long> getEnrolledIds() {
        return new HashSet<Long>(enrolledIds);
    }

    PersistedState withEnrolledIds(Set<Long> ids) {
        return new PersistedState(ids, device, currentId, config);
    }

    JSONObject getDevice() {
        return device;
    }

    PersistedState withDevice(JSONObject newDevice) {
        return new PersistedState(enrolledIds, newDevice, currentId, config);
    }

    Long getCurrentId() {
        return currentId;
    }

    BaseConfig getConfig() {
        return config;
    }

    PersistedState withConfig(BaseConfig newConfig) {
        return new PersistedState(enrolledIds, device, (long) newConfig.getVersion(), newConfig);
    }
}
