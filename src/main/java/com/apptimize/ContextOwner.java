package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owner of an {@link ExecutionContext}: receives the library's internal diagnostic events
 * and tracks them as internal events of the attached {@link ExperimentManager}. Events
 * reported before a manager is attached are kept and tracked when it is.
 */
public class ContextOwner {
    static int flag;

    private ExperimentManager tracker;
    private final List<DiagnosticEvent> pendingTypes = new ArrayList<>();
    private final List<Map<String, Object>> pendingData = new ArrayList<>();

    public void reportEvent(DiagnosticEvent type) {
        reportEventWithData(type, new HashMap<String, Object>());
    }

    public void reportEventWithData(DiagnosticEvent type, Map<String, Object> data) {
        ExperimentManager target;
        synchronized (this) {
            target = tracker;
            if (target == null) {
                pendingTypes.add(type);
                pendingData.add(data);
                return;
            }
        }
        target.trackEventWithAttrs(type.name(), AttributeType.UNMETERED_INTERNAL, data);
    }

    /**
     * Attaches the manager that tracks the events, and tracks those reported so far.
     */
    public void setTracker(ExperimentManager tracker) {
        List<DiagnosticEvent> types;
        List<Map<String, Object>> data;
        synchronized (this) {
            this.tracker = tracker;
            types = new ArrayList<>(pendingTypes);
            data = new ArrayList<>(pendingData);
            pendingTypes.clear();
            pendingData.clear();
        }
        for (int i = 0; i < types.size(); i++) {
            reportEventWithData(types.get(i), data.get(i));
        }
    }
}
