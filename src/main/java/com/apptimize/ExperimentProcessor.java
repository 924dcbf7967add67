package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Owns the metadata and runs the experiments on it: new metadata first passes the pre-processors, then its named
 * flags are evaluated, and every variant node the rule evaluation turns on for the user enrolls the user, one
 * variant per experiment.
 * It is called with the manager's lock held; work that finishes on other threads takes that lock.
 */
class ExperimentProcessor {
    private static final String TAG = ExperimentProcessor.class.getSimpleName();

    private final StateHolder stateHolder;
    private final FlushQueue flushQueue;
    private final FlushQueue retryQueue;
    private final Chain preprocessors;
    private final ExperimentManager manager;
    private final Executor executor;
    private final ImageLoadRequesterImpl flagsProvider;
    private StateChangeListener stateListener;

    private LocalMetaData metaData;
    private String userId;
    private TestState testState;
    private Set<Long> lastForcedIds = Collections.emptySet();

    ExperimentProcessor(StateHolder stateHolder, FlushQueue flushQueue, FlushQueue retryQueue, List providers,
                        ExperimentManager manager, DeviceInfo deviceInfo, ImageLoadRequesterImpl flagsProvider,
                        String apiKey, String libraryVersion, ExecutionContext context, Executor executor) {
        this.stateHolder = stateHolder;
        this.flushQueue = flushQueue;
        this.retryQueue = retryQueue;
        this.preprocessors = Chain.of(providers);
        this.manager = manager;
        this.executor = executor;
        this.flagsProvider = flagsProvider;
    }

    void setStateListener(StateChangeListener listener) {
        this.stateListener = listener;
    }

    /**
     * Runs the experiments again on the current metadata, then runs done.
     */
    void refresh(AttributeResults results, Set<Long> forcedIds, ClassResolver resolver, Runnable done) {
        lastForcedIds = forcedIds;
        if (metaData != null) {
            TestState before = testState;
            testState = allocate(testState.getSnapshot(), forcedIds, resolver);
            if (!before.getEnrolledIds().equals(testState.getEnrolledIds())) {
                stateListener.onStateChanged(true, results);
            }
        }
        done.run();
    }

    /**
     * Applies metadata from the server once the pre-processors are done with it, off the caller's thread, with the
     * metrics counted by then.
     */
    void processMetaData(final LocalMetaData newMetaData, String userId, String eventName, final boolean markCompleted,
                         final AttributeResults results, final Set<Long> forcedIds, ClassResolver resolver) {
        Logger.debug(TAG, eventName);
        this.userId = userId;
        final Runnable apply = new Runnable() {
            @Override
            public void run() {
                synchronized (manager) {
                    apply(newMetaData, manager.metricsTracker.getResults(), forcedIds, manager.createSnapshot(), markCompleted);
                }
            }
        };
        executor.execute(PreprocessorRunner.continueWith(newMetaData, preprocessors, apply));
    }

    /**
     * Applies metadata that was processed before (such as a saved copy) at once.
     */
    void loadMetaData(LocalMetaData newMetaData, String userId, String event, AttributeResults results,
                      Set<Long> forcedIds, ClassResolver resolver) {
        Logger.debug(TAG, event);
        this.userId = userId;
        apply(newMetaData, results, forcedIds, resolver, false);
    }

    /**
     * Replaces the metadata, once the pre-processors are done with it, and runs the experiments on it for this device.
     */
    void setMetaData(LocalMetaData newMetaData) {
        processMetaData(newMetaData, DeviceIdProvider.getDeviceId(), TAG, false, null, lastForcedIds, null);
    }

    private void apply(LocalMetaData newMetaData, AttributeResults results, Set<Long> forcedIds, ClassResolver resolver,
                       boolean markCompleted) {
        metaData = newMetaData;
        PersistedState base = stateHolder.getSnapshot();
        if (base == null) {
            base = new PersistedState(forcedIds, null, null, null);
        }
        PersistedState snapshot = base.withConfig(newMetaData);
        stateHolder.setSnapshot(snapshot);
        testState = allocate(snapshot, forcedIds, resolver);
        if (markCompleted) {
            flush();
        }
        stateListener.onStateChanged(false, results);
    }

    private TestState allocate(PersistedState snapshot, Set<Long> forcedIds, ClassResolver resolver) {
        flagsProvider.evaluate(metaData.getTriggers(), resolver);
        resolver = resolver.resolve(flagsProvider.getResults());
        List<IdCondition> enabled = new ArrayList<IdCondition>();
        new CompositeEvaluator(new GateEvaluator(userId == null ? "" : userId), new FlagEvaluator(resolver),
                new IdSetEvaluator(forcedIds)).collectEnabled(metaData, enabled);

        Map<Long, AbVariant> enrolled = new LinkedHashMap<Long, AbVariant>();
        for (IdCondition condition : enabled) {
            if (condition instanceof AbVariant && !enrolled.containsKey(((AbVariant) condition).getTestId())) {
                enrolled.put(((AbVariant) condition).getTestId(), (AbVariant) condition);
            }
        }

        Map<String, Long> variableIds = new HashMap<String, Long>();
        Map<String, VariableValue> allVariables = new HashMap<String, VariableValue>();
        for (AbVariant variant : metaData.getVariants()) {
            for (Map.Entry<String, VariableValue> entry : variant.getVariables().entrySet()) {
                if (entry.getValue().isBaseline()) {
                    allVariables.put(entry.getKey(), entry.getValue());
                    variableIds.put(entry.getKey(), variant.getVariantId());
                }
            }
        }

        Set<Long> enrolledIds = new HashSet<Long>();
        Map<String, VariableValue> activeVariables = new HashMap<String, VariableValue>();
        List<VariableSet> tests = new ArrayList<VariableSet>();
        for (AbVariant variant : enrolled.values()) {
            enrolledIds.add(variant.getVariantId());
            for (Map.Entry<String, VariableValue> entry : variant.getVariables().entrySet()) {
                activeVariables.put(entry.getKey(), entry.getValue());
                variableIds.put(entry.getKey(), variant.getVariantId());
            }
            tests.addAll(variant.getChanges());
        }
        return new TestState(snapshot, enrolledIds, variableIds, activeVariables, allVariables, tests);
    }

    /**
     * Waits until the saved state is written.
     */
    void flush() {
        flushQueue.getQueue().flush();
        retryQueue.getQueue().flush();
    }

    /**
     * No activity is visible: the state is written out.
     */
    void onInactive() {
        flush();
    }

    PersistedState getSnapshot() {
        return testState == null ? null : testState.getSnapshot();
    }

    TestState getTestState() {
        return testState;
    }

    Set<Long> getEnrolledIds() {
        return testState == null ? Collections.<Long>emptySet() : testState.getEnrolledIds();
    }
}
