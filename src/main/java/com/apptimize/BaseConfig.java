package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A configuration experiments are run from: its version, the servers results go to, and its changes.
 */
public abstract class BaseConfig {
    public abstract int getVersion();

    /**
     * @return the addresses results are uploaded to.
     */
    public List<String> getDevices() {
        return Collections.emptyList();
    }

    public abstract JSONObject toJson();

    /**
     * @return every visual change entry of this configuration.
     */
    public abstract List<VariableSet> collectItems();

    public int getWeight() {
        return 0;
    }

    public List<String> getTags() {
        return Collections.emptyList();
    }
}
