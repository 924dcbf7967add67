/*
 * Coordinates experiment state, custom attributes, event tracking and server syncing for one API
 * key. The constructor wires the collaborators together, restores enrolled ids from the persisted
 * snapshot and starts a first refresh. A refresh passes attribute changes and a ClassResolver
 * built by createSnapshot to the ExperimentProcessor, along with a runnable to run afterwards.
 * Tracking and participation methods check the volatile shutdown flag, then update metricsTracker
 * and eventTracker under the instance lock and schedule a sync. Most shared state is guarded by
 * this object's monitor, while listener lists are copy-on-write so they can be iterated without
 * it.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Central manager for experiments, events and attributes.
 * 
 */
public class ExperimentManager
{
   /**
    * Log tag passed to every Logger call in this class.
    */
   static final String TAG = ExperimentManager.class.getSimpleName();

   /**
    * Filled once in the static initializer; every log message, map key, separator and reflected
    * name below is read from this table by index.
    */
   private static final String[] strings;

   static {
      // Each of the 58 slots is passed through decode; the highest index read anywhere in the
      // class is 57, so the array size must stay above that.
      String[] decoded = new String[58];
      for (int index = 0; index < decoded.length; index++) {
         decoded[index] = decode("");
      }
      strings = decoded;
   }

   // Reverses the XOR encoding of the string table.
   private static String decode(String value) {
      // Each character is XORed with a key chosen by its position mod 5, so positions 0, 5 and 10
      // share one key and positions 1, 6 and 11 share the next.
      char[] chars = value.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 69;
               break;
            case 1:
               key = 1;
               break;
            case 2:
               key = 108;
               break;
            case 3:
               key = 99;
               break;
            default:
               key = 113;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      // Interning makes equal table entries share one String instance.
      return new String(chars).intern();
   }

   /**
    * Taken from the execution context; persistDevice reads the current device from it.
    */
   private final DelayerFactory host;
   private final StateHolder stateHolder;
   final SessionManager syncer;
   /**
    * Built at the end of the constructor; it owns the test state, the snapshot and the enrolled-id
    * view returned by getEnrolledIds.
    */
   private final ExperimentProcessor experimentProcessor;
   final EventTracker eventTracker;
   private final EventStore attributeStore;
   final MetricsTracker metricsTracker;
   private final AttributeStore conditionEvaluator;
   private final ImageLoadRequesterImpl flagsProvider;
   private final SyncController groupStore;
   private final EnrollmentStore enrollmentStore;
   final boolean debugEnabled;
   /**
    * Must be true, along with both reflected methods being found, for invokeTracking to report
    * anything.
    */
   private final boolean sendInstrumentation;
   private final String apiKey;
   private final SettingsSource settings;
   private final Context context;
   /**
    * Runs hand-off work on the shared callback executor: async event tracking and experiment-run
    * listener callbacks, so these stay off the caller's thread.
    */
   private final SerialExecutor asyncQueue;
   private ExecutionContext executionContext;
   private Apptimize.OnExperimentRunListener experimentRunListener;
   
   /**
    * Stays null when registering onCounterChanged by reflection fails in the constructor.
    */
   private ReflectionHook lifecycleHook;
   /**
    * Net sum of the increments seen by onCounterChanged; reaching exactly zero triggers
    * experimentProcessor.onInactive.
    */
   private int activeCount = 0;
   
   private DeviceInfo deviceInfo;
   

   /**
    * Volatile so the early-return checks made outside the lock see a stop() from another thread.
    */
   volatile boolean shutdown = false;

   /**
    * When set, only activities the device environment matches trigger a refresh on resume.
    */
   boolean checkActivity = false;

   /**
    * Copy-on-write lists let listeners be added while another thread iterates them without holding
    * the lock.
    */
   List<ExperimentListener> pendingListeners = new CopyOnWriteArrayList<ExperimentListener>();
   List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
   
   /**
    * Iterated by notifyEnrollment and notifyEvent, sometimes outside the instance lock.
    */
   private List<TrackingListener> eventListeners = new CopyOnWriteArrayList<TrackingListener>();

   /**
    * Experiments that have been participated in since the last update.
    */
   private final Set<Long> participatedIds = new HashSet<Long>();
   /**
    * Ids this manager enrolls or unenrolls through enrollId, unenrollId and clearEnrolled;
    * saveState persists them and every refresh hands them to the processor.
    */
   private final Set<Long> enrolledIds;

   /**
    * Both reflected methods stay null unless loadTrackingMethods finds the external class;
    * invokeTracking does nothing while either is null.
    */
   private Method trackMethod = null;
   private Method participationMethod = null;

   /**
    * Assignment order matters: fields read by createSnapshot and refresh (settings,
    * conditionEvaluator, metricsTracker, flagsProvider, groupStore, deviceInfo) are set before the
    * processor is built, and refresh runs last.
    */
   public ExperimentManager(StateHolder stateHolder, EventTracker eventTracker, EventStore attributeStore, MetricsTracker metricsTracker, AttributeStore conditionEvaluator, ImageLoadRequesterImpl flagsProvider, SyncController groupStore, 
                     EnrollmentStore enrollmentStore,
                     Apptimize.OnExperimentRunListener experimentRunListener,
                     List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                     SettingsSource config, 
                     String libraryVersion,
                     String apiKey, 
                     Map<String, Object> customAppAttributes, 
                     Map<String, Object> customUserAttributes, 
                     FlushQueue flushQueue, 
                     FlushQueue retryQueue, 
                     MetaDispatcher receiver, 
                     SessionManager syncer, 
                     Context context, 
                     ExecutionContext executionContext, 
                     DeviceInfo deviceInfo, 
                     boolean debugEnabled, 
                     boolean sendInstrumentation)
   {
      this.host = executionContext.getHost();
      this.stateHolder = stateHolder;
      this.eventTracker = eventTracker;
      this.attributeStore = attributeStore;
      this.metricsTracker = metricsTracker;
      this.conditionEvaluator = conditionEvaluator;
      this.flagsProvider = flagsProvider;
      this.groupStore = groupStore;
      this.enrollmentStore = enrollmentStore;
      this.settings = config;
      this.apiKey = apiKey;
      this.syncer = syncer;
      this.context = context;
      this.executionContext = executionContext;
      this.experimentRunListener = experimentRunListener;
      
      // A null listener list is accepted and leaves only the empty copy-on-write list.
      if (processedListeners != null) {
         this.processedListeners.addAll(processedListeners);
      }
      
      this.debugEnabled = debugEnabled;
      this.deviceInfo = deviceInfo;
      this.sendInstrumentation = sendInstrumentation;

      asyncQueue = new SerialExecutor(ExecutorHolder.callbackExecutor);

      // Resolved before any state is processed, so invokeTracking can already use the methods on
      // the first experiment run.
      loadTrackingMethods();
      
      try {
         // Registers onCounterChanged by reflection under a name from the table and builds the
         // hook against the runtime; onCounterChanged forwards through this hook when the runtime
         // is unavailable.
         ReflectionFactory factory = new ReflectionFactory(this);
         lifecycleHook = factory.register(strings[37], ExperimentManager.class.getDeclaredMethod("onCounterChanged", Integer.class)).build(executionContext.getRuntime());
      }
      catch (NoSuchMethodException nsme) {
         // A missing method is only logged, so construction continues with lifecycleHook left
         // null.
         Logger.forcedError(TAG, strings[35], nsme);
      }
      
      // Lets the group store call back into this manager through SyncCallback.
      groupStore.setCallback(new SyncCallback(this));
      
      // Data providers for the processor: device info, the group store's info provider and the
      // meta dispatcher, in that order.
      List providers = new ArrayList();
      providers.add(new TaskDispatcher(deviceInfo));
      providers.add(groupStore.getInfoProvider());
      providers.add(receiver);
      // The processor receives this manager as well and runs on the group store's executor.
      experimentProcessor = new ExperimentProcessor(stateHolder, flushQueue, retryQueue, providers, this, deviceInfo, flagsProvider, apiKey, libraryVersion, executionContext, groupStore.getExecutor());
      
      // Back-reference so the session manager can reach this manager's data when syncing.
      syncer.setManager(this);
      
      experimentProcessor.setStateListener(new RxStateListener(this));
      
      // Restores enrolled ids from the persisted snapshot when one exists; otherwise enrollment
      // starts from an empty set.
      PersistedState state = stateHolder.getSnapshot();
      if (state != null) {
         enrolledIds = state.getEnrolledIds();
         Logger.forcedInfo(TAG, strings[36] + enrolledIds.toString());
      } else {
         enrolledIds = new HashSet<Long>();
      }

      // Runs last because createSnapshot and the processor refresh need every field above.
      refresh(customAppAttributes, customUserAttributes);
   }
   
   /**
    * Plain refresh whose completion callback is a RefreshRunnable for this manager.
    */
   synchronized void refresh(Map<String, Object> customAppAttributes, Map<String, Object> customUserAttributes) {
      this.refreshWithCallback(customAppAttributes, customUserAttributes, new RefreshRunnable(this));
   }

   private synchronized void refreshWithCallback(Map<String, Object> customAppAttributes, Map<String, Object> customUserAttributes, Runnable callback) {
      // The non-short-circuit | makes both the APP and the USER update run; with || the user
      // attributes would be skipped whenever the app attributes changed.
      boolean updatesExist = conditionEvaluator.update(EventType.APP, customAppAttributes) | 
                             conditionEvaluator.update(EventType.USER, customUserAttributes);
      
      // The results read here travel to the processor and, inside AttributesUpdateRunnable, to the
      // completion step together with updatesExist.
      AttributeResults results = metricsTracker.getResults();
      experimentProcessor.refresh(results, enrolledIds, createSnapshot(), new AttributesUpdateRunnable(this, updatesExist, results, callback));
   }
   
   /**
    * Pushes the current test state to the enrollment store, re-announces enrolled ids when
    * attributes changed, and syncs at once when the metrics results are newer than the last
    * sequence (for example sequence 5 against last 4) or events are pending.
    */
   synchronized void finishUpdate(boolean updatesExist, AttributeResults results) {
      Logger.debug(TAG, strings[0]);
      TestState state = getCurrentState();
      if (state != null) {
         enrollmentStore.update(state);
      }

      if (updatesExist) {
         eventTracker.onEnrolledChanged(getEnrolledIds());
      }

      if (results.getSequence() > metricsTracker.getLastSequence() || eventTracker.hasPending()) {
         syncer.syncNow();
      }
   }

   /**
    * Returns silently once stopped; otherwise the metadata is processed against the current
    * results, enrolled ids and a fresh resolver.
    */
   synchronized void trackEventWithFlag(LocalMetaData snap, String userId, String eventName, boolean markCompleted) {
      if (shutdown)
         return;

      AttributeResults results = metricsTracker.getResults();
      experimentProcessor.processMetaData(snap, userId, eventName, markCompleted, results, enrolledIds, createSnapshot());
   }
   
   /**
    * No lock or shutdown check here; TrackEventTask runs later on asyncQueue and is expected to
    * reach the synchronized tracking path.
    */
   void trackEventAsync(LocalMetaData snap, String userId, String eventName, boolean markCompleted) {
      this.asyncQueue.execute(new TrackEventTask(this, snap, userId, eventName, markCompleted));
   }

   /**
    * Same inputs as trackEventWithFlag, but routed to loadMetaData without the completion flag.
    */
   public synchronized void trackEventWithValue(LocalMetaData snap, String userId, String event) {
      if (shutdown)
         return;

      AttributeResults results = metricsTracker.getResults();
      experimentProcessor.loadMetaData(snap, userId, event, results, enrolledIds, createSnapshot());
   }

   public synchronized void trackEventSimple(LocalMetaData snap) {
      if (shutdown)
         return;

      experimentProcessor.setMetaData(snap);
   }

   public synchronized void flush() {
      if (shutdown)
         return;

      experimentProcessor.flush();
   }

   /**
    * Clearing participatedIds lets participate and activate record each variant once again in the
    * new cycle.
    */
   synchronized void applyUpdate(boolean updatesExist, AttributeResults attrResults) {
      participatedIds.clear();

      // After attribute changes the enrolled ids are reset with version -1; otherwise with the
      // version of the current config, which needs getState() to be non-null here.
      if (updatesExist) {
         eventTracker.resetEnrolled(-1, getEnrolledIds());
      } else {
         int version = getState().getConfig().getVersion();
         eventTracker.resetEnrolled(version, getEnrolledIds());
      }

      enrollmentStore.update(getCurrentState());
      // Folds the values and counts gathered with this update into the metrics tracker.
      metricsTracker.merge(attrResults.getValues(), attrResults.getCounts());

      Map<String, Object> useAttributes;
      try {
         // A failing settings source is logged and replaced by an empty map, so the CONFIG update
         // below still runs.
         useAttributes = settings.getAttributes();
      }
      catch (RuntimeException ex) {
         Logger.error(TAG, strings[21], ex);
         useAttributes = new HashMap<String, Object>();
      }

      // Enrolled ids are announced again only when the CONFIG attributes actually changed.
      if (this.conditionEvaluator.update(EventType.CONFIG, useAttributes)) {
         this.eventTracker.onEnrolledChanged(getEnrolledIds());
      }

      // Sync, refresh and callbacks are scheduled in this order after all state above is updated.
      syncer.scheduleSync();

      scheduleRefresh();
      
      scheduleCallbacks();
   }

   /**
    * Submits a refresh task to the executor.
    */
   final synchronized void scheduleRefresh() {
      // The task runs later on the shared executor; stop() also calls this so listeners learn of
      // the shutdown.
      ExecutorHolder.executor.submit(new ScheduleRefreshTask(this));
   }
   
   /**
    * Submits a callback task to the executor.
    */
   final synchronized void scheduleCallbacks() {
      ExecutorHolder.executor.submit(new RefreshTask(this));
   }

   /**
    * The resolver gathers settings, attributes, flags, events, groups and device properties; the
    * config version defaults to 0 while no state exists.
    */
   final synchronized ClassResolver createSnapshot() {
      int lastId = 0;
      if (getState() != null) {
         lastId = getState().getConfig().getVersion();
      }

      return new ClassResolver(settings, getAttributes(), getUserAttributes(), getFlags(), getAttributeList(), getGroups(), deviceInfo.getProperties(), lastId);
   }

   /**
    * Returns the data metadata of the given store is evaluated against; metadata of another app is refused.
    */
   synchronized ClassResolver lookup(String storeKey) {
      // A null key is accepted and treated as this app; any other key that differs from apiKey
      // throws ConfigException.
      if (storeKey != null && !storeKey.equals(apiKey)) {
         throw new ConfigException(storeKey);
      }
      return createSnapshot();
   }

   /**
    * Adds an enrolled id and refreshes the state.
    */
   public synchronized void enrollId(Long id) {
      // Adding an id already present leaves the set unchanged but still triggers a refresh and a
      // save.
      if (shutdown)
         return;

      enrolledIds.add(id);
      // Empty attribute maps mean only the changed enrollment is pushed through the refresh.
      refresh(Collections.<String, Object> emptyMap(), Collections.<String, Object> emptyMap());
      saveState();
   }

   /**
    * Removes an enrolled id and refreshes the state.
    */
   public synchronized void unenrollId(Long id) {
      if (shutdown)
         return;

      // Removing an absent id changes nothing in the set but still refreshes and saves.
      enrolledIds.remove(id);
      refresh(Collections.<String, Object> emptyMap(), Collections.<String, Object> emptyMap());
      saveState();
   }
   
   /**
    * Clear enrolled IDs
    */
   public synchronized void clearEnrolled() {
      if (shutdown)
         return;
      
      // Clears every manually enrolled id before the same refresh-and-save sequence.
      enrolledIds.clear();
      refresh(Collections.<String, Object> emptyMap(), Collections.<String, Object> emptyMap());
      saveState();
   }

   /**
    * Add an experiment listener.
    * 
    * @param listener
    */
   public synchronized void addListener(ExperimentListener listener) {
      pendingListeners.add(listener);
   }

   /**
    * Add a tracking listener.
    */
   public synchronized void addEventListener(TrackingListener listener) {
      this.eventListeners.add(listener);
   }

   /**
    * Save the enrolled ids into the stored state.
    */
   public synchronized void saveState() {
      if (shutdown)
         return;

      // Without a persisted snapshot there is nothing to update, so the error is logged and
      // enrolled ids stay unsaved.
      PersistedState current = stateHolder.getSnapshot();
      if (current == null) {
         Logger.error(TAG, strings[32]);
         return;
      }

      PersistedState updated = current.withEnrolledIds(enrolledIds);
      stateHolder.setSnapshot(updated);
   }

   /**
    * Store the current device information in the state.
    */
   public synchronized void persistDevice() {
      if (shutdown) {
         return;
      }
      
      // Needs an existing snapshot in the same way as saveState; the device is read from the host
      // at call time.
      PersistedState current = stateHolder.getSnapshot();
      if (current == null) {
         Logger.error(TAG, strings[3]);
         return;
      }
      
      PersistedState updated = current.withDevice(host.getDevice());
      stateHolder.setSnapshot(updated);
   }

   /**
    * Returns null while no snapshot has been persisted.
    */
   public synchronized Long currentId() {
      PersistedState state = stateHolder.getSnapshot();
      if (state != null) {
         return state.getCurrentId();
      }
      
      return null;
   }

   /**
    * Called through the reflected hook with positive or negative increments, for example +1, +1,
    * -1, -1, which returns the count to zero on the last call.
    */
   void onCounterChanged(Integer incr) {
      Logger.consoleDebug(TAG, strings[29] + incr);
      
      // Without the runtime the change is forwarded to the hook.
      if (!executionContext.getRuntime().isAvailable()) {
         // Forwards the increment through the hook under a table name and returns without touching
         // activeCount.
         lifecycleHook.invoke(strings[30], incr);
         return;
      }
      
      activeCount += incr.intValue();
      Logger.consoleDebug(TAG, strings[31] + activeCount);
      // Only an exact zero continues; a count that goes below zero does not trigger onInactive.
      if (activeCount != 0) {
         return;
      }

      // onInactive runs under the instance lock like the other processor calls.
      synchronized (this) {
         experimentProcessor.onInactive();
      }
   }

   /**
    * Register a new {@link Listener}.
    * 
    * @param listener
    */
   public void attachListener(Listener listener) {
      // The listener receives an AttachTask bound to this manager.
      listener.register(new AttachTask(this));
   }

   /**
    * Records are handed to the event tracker without taking the instance lock.
    */
   public void trackRecords(List<Component> records) {
      if (shutdown)
         return;

      eventTracker.addComponents(records);
   }

   public void queueRecords(List<Component> records) {
      if (shutdown)
         return;

      eventTracker.queueComponents(records);
   }

   /**
    * Fetch the value of a variable, active values first.
    */
   public VariableValue getExperiment(String variableKey) {
      // Returns the active value for the key first, then any value from the full variable set, and
      // null once stopped or without test state.
      if (shutdown)
         return null;

      Long variantId = null;
      try {
         synchronized (this) {
            TestState state = getCurrentState();
            if (state == null) {
               return null;
            }

            // Read before the lookups so the finally block can report participation whichever
            // return path is taken.
            variantId = state.getVariableIds().get(variableKey);

            VariableValue active = state.getActiveVariables().get(variableKey);
            if (active != null) {
               return active;
            }

            // Non-active values are still returned; the debug log only distinguishes
            // TestDefinition entries from other values.
            VariableValue val = state.getAllVariables().get(variableKey);
            if (val != null) {
               if (val instanceof TestDefinition) {
                  Logger.forcedDebug(TAG, strings[57] + TestHelper.formatKey(variableKey) + strings[54]);
               }
               else {
                  Logger.forcedDebug(TAG, strings[56] + TestHelper.formatKey(variableKey) + strings[55]);
               }
            }
            return val;
         }
      }
      finally {
         // The finally runs after the synchronized block has exited, so tracking listeners are
         // called without holding the lock, and only when the key maps to a variant id.
         if (variantId != null) {
            notifyEnrollment(variantId.longValue());
         }
      }
   }

   private void notifyEnrollment(long variantId) {
      for (TrackingListener listener : eventListeners) {
         listener.onParticipation(variantId);

         if (BuildFlags.enabled) { break; }
      }
   }

   private void notifyEvent(String event, AttributeType type, Map<String, Object> parameters) {
      for (TrackingListener listener : eventListeners) {
         listener.onEvent(event, type, parameters);

         if (BuildFlags.enabled) { break; }
      }
   }

   /**
    * Acts only when the current config is LocalMetaData and contains the variant; instrumentation
    * is reported only for a new enrollment.
    */
   private synchronized void notifyExperimentRun(Long variantId, boolean isNewEnrollment) {
      TestState state = getCurrentState();

      if (state == null)
         return;

      BaseConfig config = state.getSnapshot().getConfig();

      if (config instanceof LocalMetaData) {
         AbVariant abVariant = ((LocalMetaData) config).getVariant(variantId.longValue());

         if (isNewEnrollment && abVariant != null) {
            invokeTracking(abVariant);
         }

         if (experimentRunListener != null && abVariant != null) {
            // The run listener is called later on asyncQueue, not on the thread holding the lock.
            this.asyncQueue.execute(new ExperimentRunTask(this, abVariant, isNewEnrollment));
         }
      }
   }
   
   /**
    * The listener is read under the lock but invoked outside it, so user code never runs while
    * holding this monitor.
    */
   void fireRunListener(AbVariant variant, boolean isNewEnrollment) {
      Apptimize.OnExperimentRunListener listener;

      synchronized (this) {
         listener = experimentRunListener;
      }
      
      if (listener != null) {
         listener.onExperimentRun(variant.getTestName(), variant.getVariantName(), isNewEnrollment);
      }
   }

   /**
    * Marks participation in the experiment behind the given variable.
    */
   public synchronized void participate(String variableName) {
      if (shutdown)
         return;

      // Participation needs test state, a variant mapped to the variable and the variable being
      // active; any missing piece returns silently.
      TestState state = getCurrentState();

      if (state == null)
         return;

      Long variantId = state.getVariableIds().get(variableName);

      if (variantId == null)
         return;

      if (state.getActiveVariables().containsKey(variableName)) {
         // markEnrolled reports whether this is the first enrollment, which decides both
         // instrumentation and the isNewEnrollment flag passed to the run listener.
         boolean isNewEnrollment = enrollmentStore.markEnrolled(variantId.longValue());

         notifyExperimentRun(variantId, isNewEnrollment);

         // add returns false for a repeat within the same update cycle, so metrics, events and
         // sync happen once per variant until applyUpdate clears the set; the run notification
         // above still happens each time.
         if (participatedIds.add(variantId)) {
            metricsTracker.recordParticipation(variantId.longValue());
            eventTracker.recordParticipation(variantId.longValue());
            syncer.scheduleSync();
         }
      }
   }

   /**
    * Marks participation in the experiment with the given id.
    */
   public void activate(long variantId) {
      // A stopped manager only logs; listeners are not notified.
      if (shutdown) {
         ViewLogger.log(strings[24] + variantId);
         return;
      }

      ViewLogger.log(strings[26] + variantId);
      synchronized (this) {
         // A repeat call, for example activate(7) twice, takes this branch the second time: it
         // records nothing and returns before the finally below.
         if (!participatedIds.add(variantId)) {
            ViewLogger.log(strings[23], variantId);

            // Still need to check if this is a new participation in a running experiment.
            if (getEnrolledIds().contains(variantId)) {
               ViewLogger.log(strings[22], variantId);
               notifyExperimentRun(variantId, false);
            }

            return;
         }
      }

      try {
         synchronized (this) {
            // Metrics record every first activation, but the event record and enrollment marking
            // happen only for enrolled variants.
            metricsTracker.recordParticipation(variantId);

            if (getEnrolledIds().contains(variantId)) {
               ViewLogger.log(strings[25], variantId);
               eventTracker.recordParticipation(variantId);

               boolean isNewEnrollment = enrollmentStore.markEnrolled(variantId);
               notifyExperimentRun(variantId, isNewEnrollment);
            }
            
            syncer.scheduleSync();
         }
      } finally {
         // Listeners are notified outside the lock, and even when recording throws.
         notifyEnrollment(variantId);
      }
   }

   /**
    * Adds the value to the metric and sends it as an event parameter under a table key; listeners
    * are notified while the lock is held.
    */
   public void recordValue(String eventName, double value) {
      if (shutdown)
         return;

      synchronized (this) {
         metricsTracker.addValue(eventName, value);

         Map<String, Object> params = new HashMap<String, Object>();
         params.put(strings[20], value);

         eventTracker.trackEvent(eventName, AttributeType.EVENT, params);
         notifyEvent(eventName, AttributeType.EVENT, params);
         syncer.scheduleSync();
      }
   }

   public void recordEvent(String eventName) {
      if (shutdown)
         return;

      synchronized (this) {
         // Counts the event as 1.0 and sends it with an empty parameter map.
         metricsTracker.addValue(eventName, 1.0);

         Map<String, Object> params = new HashMap<String, Object>();

         eventTracker.trackEvent(eventName, AttributeType.EVENT, params);
         notifyEvent(eventName, AttributeType.EVENT, params);
         syncer.scheduleSync();
      }
   }

   public void trackEventWithAttrs(String eventName, AttributeType type, Map<String, Object> parameters) {
      if (shutdown)
         return;

      // The null check comes after the shutdown check, so a stopped manager ignores a null name
      // instead of throwing.
      if (eventName == null) {
         throw new NullPointerException(strings[1]);
      }

      // Listeners hear the event before the lock is taken and before the metrics update.
      notifyEvent(eventName, type, parameters);
      
      synchronized (this) {
         // Unmetered types skip the metric; other types count 1.0 under the type's prefix followed
         // by the name from buildEventName.
         if (type != AttributeType.UNMETERED_INTERNAL && type != AttributeType.UNMETERED) {
            metricsTracker.addValue(type.getV3Prefix() + buildEventName(eventName, type, parameters), 1.0);
         }

         eventTracker.trackEvent(eventName, type, parameters);
         syncer.scheduleSync();
      }
   }
   
   /**
    * Non-composite types keep the event name and never read parameters; composite types build a
    * name from parameter values, so their parameters must be non-null.
    */
   private static String buildEventName(String eventName, AttributeType type, Map<String, Object> parameters) {
      if (type == AttributeType.COMPOSITE || type == AttributeType.COMPOSITE_SECONDARY) {
         // Starts empty; if none of the checked parameters is present the result stays empty and
         // the metric key is only the type prefix.
         String requestName = "";
         
         if (parameters.containsKey(strings[52])) {
            requestName += parameters.get(strings[46]);
         }
         
         // Which middle part is appended depends on which of two table values one parameter holds;
         // each part gets a separator only when something precedes it.
         if (strings[47].equals(parameters.get(strings[48]))) {
            if (parameters.containsKey(strings[42])) {
               if (requestName.length() > 0) {
                  requestName += strings[43];
               }
               
               requestName += parameters.get(strings[41]);
            }
         } else if (strings[45].equals(parameters.get(strings[50]))) {
            if (parameters.containsKey(strings[51])) {
               if (requestName.length() > 0) {
                  requestName += strings[53];
               }
               
               requestName += parameters.get(strings[44]);
            }
         }
         
         // The last part is appended on its own when the name is still empty, otherwise after a
         // separator.
         if (parameters.containsKey(strings[38])) {
            if (requestName.length() > 0) {
               requestName += strings[49] + parameters.get(strings[39]) + "";
            } else {
               requestName += parameters.get(strings[40]);
            }
         }
         
         return requestName;
      }
      
      return eventName;
   }
   
   /**
    * Attributes go to the event tracker only; no metric is counted and no listener is notified.
    */
   public void recordAttributes(String eventName, Map<String, Object> parameters) {
      if (shutdown)
         return;

      synchronized (this) {
         eventTracker.trackAttributes(eventName, parameters);
         syncer.scheduleSync();
      }
   }

   public void recordEventOnce(String eventName) {
      if (shutdown)
         return;

      // Same effect as recordEvent except that listeners are notified before the lock is taken.
      Map<String, Object> params = new HashMap<String, Object>();
      notifyEvent(eventName, AttributeType.EVENT, params);
      synchronized (this) {
         metricsTracker.addValue(eventName, 1.0);
         eventTracker.trackEvent(eventName, AttributeType.EVENT, params);
         syncer.scheduleSync();
      }
   }

   public void recordValueDirect(String eventName, double value) {
      if (shutdown)
         return;

      synchronized (this) {
         // Uses setValue where recordValue uses addValue, and sends the value under another table
         // key.
         metricsTracker.setValue(eventName, value);
         Map<String, Object> data = new HashMap<String, Object>();
         data.put(strings[2], value);
         
         eventTracker.trackEvent(eventName, AttributeType.EVENT, data);
         notifyEvent(eventName, AttributeType.EVENT, data);
         syncer.scheduleSync();
      }
   }

   /**
    * Sends the pending state, metrics and records to the server.
    */
   public void sendPending() {
      if (shutdown)
         return;

      PersistedState snapshot;
      AttributeResults results;
      Map<String, Object> attributes;
      Map<String, Object> userAttributes;
      long lastMetricsSN;
      List records;
      List devices;

      // Everything to send is captured under the lock so the network call below can run without
      // blocking other synchronized calls.
      synchronized (this) {
         snapshot = experimentProcessor.getSnapshot();
         if (snapshot == null) {
            Logger.info(TAG, strings[27]);
            return;
         }
         results = metricsTracker.getResults();
         attributes = conditionEvaluator.getCombinedAttributes();
         userAttributes = conditionEvaluator.getCustomAttributes();
         lastMetricsSN = metricsTracker.getLastSequence();
         records = eventTracker.getRecords();
         devices = snapshot.getConfig().getDevices();

         // With no devices in the config nothing is sent and the metrics and records are left
         // pending.
         if (devices == null || devices.size() == 0) {
            Logger.info(TAG, strings[28]);
            return;
         }
      }

      // getCurrentState takes the lock briefly on its own; the send itself runs unlocked.
      HttpURLConnection conn = syncer.send(devices, snapshot, results, attributes, userAttributes, lastMetricsSN, records, getCurrentState());

      // Only a returned connection marks the captured results and records as sent; on a null
      // connection they are sent again next time.
      if (conn != null) {
         metricsTracker.markSent(results);
         eventTracker.onRecordsSent(records, conn);
      }
   }

   /**
    * Stops the manager and its trackers; the experiment listeners are told, so the view side drops the changes.
    */
   public synchronized void stop() {
      // Set before anything else so concurrent unsynchronized checks bail out; nothing in this
      // class sets it back.
      shutdown = true;
      scheduleRefresh();

      eventTracker.stop();
      metricsTracker.stop();
      syncer.stop();
   }

   public synchronized List<VariableSet> getTests() {
      // A stopped manager or missing test state yields a new empty list rather than null.
      if (shutdown)
         return new ArrayList<VariableSet>();

      TestState state = experimentProcessor.getTestState();
      if (state == null)
         return new ArrayList<VariableSet>();

      return state.getTests();
   }

   public synchronized PersistedState getState() {
      return experimentProcessor.getSnapshot();
   }

   public synchronized void setAttribute(String key, Object value) {
      setAttributeWithType(EventType.APP, key, value);
   }

   public synchronized void setAttributeWithType(EventType type, String key, Object value) {
      // Wraps the single pair so it takes the same path as a full attribute map.
      processAttributes(type, new SingleAttributeMap(this, key, value));
   }
   
   public synchronized void processAttributes(EventType type, Map<String, Object> attributes) {
      if (shutdown)
         return;
      
      // Refreshes only when the update reports a change and the config is LocalMetaData; the
      // changed attributes are already applied, so empty maps are passed on.
      if (conditionEvaluator.update(type, attributes)) {
         PersistedState state = experimentProcessor.getSnapshot();
         if (state == null || !(state.getConfig() instanceof LocalMetaData)) {
            return;
         }
         refreshWithCallback(Collections.<String, Object> emptyMap(), Collections.<String, Object> emptyMap(), new ExperimentsUpdateTask(this));
      }
   }

   public synchronized void removeAttributes(EventType type) {
      if (shutdown)
         return;

      // Clears unconditionally; the refresh follows whenever the config is LocalMetaData, even if
      // nothing was cleared.
      conditionEvaluator.clear(type);
      
      PersistedState state = experimentProcessor.getSnapshot();
      if (state != null && state.getConfig() instanceof LocalMetaData) {
         refreshWithCallback(Collections.<String, Object> emptyMap(), Collections.<String, Object> emptyMap(), new AttributeRemoveTask(this));
      }
   }
   
   
   private synchronized void loadTrackingMethods() {
      try {
         // The class is optional: when it is absent only an info message is logged and both
         // methods stay null.
         Class<?> externalClass = Class.forName(strings[9]);
         trackMethod = externalClass.getDeclaredMethod(strings[8], String.class, Map.class);
         participationMethod = externalClass.getDeclaredMethod(strings[7], String.class, String[].class);

         Logger.forcedInfo(TAG, strings[5]);
      }
      catch (ClassNotFoundException e) {
         Logger.forcedInfo(TAG, strings[4]);
      }
      catch (NoSuchMethodException e) {
         // If only the second lookup fails, trackMethod stays set while participationMethod is
         // null, which invokeTracking's checks cover.
         Logger.forcedError(TAG, strings[6]);
      }
   }

   /**
    * Reports the given variant and all participated tests through the reflected tracking methods, if available.
    * @param v AbVariant that was run.
    */
   public synchronized void invokeTracking(AbVariant v) {
      // Reports nothing unless both reflected methods exist and instrumentation sending is on.
      if (trackMethod == null || participationMethod == null || !sendInstrumentation) {
         return;
      }

      try {
         String experimentName = strings[14];

         String testName = v.getTestName();
         String variantName = v.getVariantName();

         Map<String, String> data = new HashMap<String, String>();
         data.put(strings[15], v.getTestName());
         data.put(strings[10], v.getVariantName());
         // The combined entry concatenates test and variant names with no separator.
         data.put(strings[11], testName + "" + variantName);
         
         // Both methods are invoked as static methods, hence the null receiver.
         trackMethod.invoke(null, experimentName, data);
         // getTestInfo takes the same monitor again, which Java's reentrant locking allows.
         Map<String, ApptimizeTestInfo> participationMap = getTestInfo();
         
         List<String> keys = new ArrayList<String>();
         
         Iterator<String> iter = participationMap.keySet().iterator();
         while (iter.hasNext()) {
            String key = iter.next();
            ApptimizeTestInfo test = participationMap.get(key);
            // Only tests where the user has participated go into the participation list.
            if (test.userHasParticipated()) {
               keys.add(test.getTestName() + "" + test.getVariantName());
            }
            
            if (BuildFlags.enabled) { break; }
         }
         
         participationMethod.invoke(null, experimentName, keys.toArray(new String[keys.size()]));
      }
      catch (IllegalAccessException e) {
         Logger.forcedError(TAG, strings[12]);
      }
      catch (InvocationTargetException e) {
         Logger.forcedError(TAG, strings[13]);
      }
   }

   /**
    * Retrieve a map of all tests with the testName (key) and their respective ApptimizeTestInfo object.
    */
   public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
      // Results are unmodifiable and empty while no snapshot exists or the config is not
      // LocalMetaData.
      Map<String, ApptimizeTestInfo> infoMap = new HashMap<String, ApptimizeTestInfo>();

      PersistedState snapshot = experimentProcessor.getSnapshot();
      if (snapshot == null)
         return Collections.unmodifiableMap(infoMap);
      
      BaseConfig config = snapshot.getConfig();
      if (!(config instanceof LocalMetaData))
         return Collections.unmodifiableMap(infoMap);
      
      LocalMetaData metadata = (LocalMetaData) config;
      // Enrollment times come from the enrollment store, participation times from the variant
      // itself.
      Map<Long, Long> enrollmentMods = enrollmentStore.getEnrollmentTimes();
      Set<Long> enrolledIds = getEnrolledIds();
      Iterator<Long> iter = enrolledIds.iterator();
      while (iter.hasNext()) {
         Long activeId = iter.next();
         AbVariant variant = metadata.getVariant(activeId.longValue());
         if (variant == null) {
            Logger.forcedError(TAG, strings[33] + activeId + strings[34]);
            
            if (!BuildFlags.enabled) { continue; }
         }
         
         Date enrollmentDate = null;
         if (enrollmentMods.containsKey(activeId)) {
            enrollmentDate = new Date(enrollmentMods.get(activeId).longValue());
         }
         
         Date participationDate = null;
         if (variant.getParticipationTime() != null) {
            participationDate = new Date(variant.getParticipationTime().longValue());
         }
         
         ApptimizeTestInfo info = new ApptimizeTestInfo(variant.getTestName(), variant.getTestId(), variant.getVariantName(), activeId, participationDate, enrollmentDate, enrollmentStore.getParticipation(activeId.longValue()));
         // Keyed by test name, so a later variant of the same test replaces an earlier one.
         infoMap.put(variant.getTestName(), info);
         
         if (BuildFlags.enabled) { break; }
      }
      
      return Collections.unmodifiableMap(infoMap);
   }

   public synchronized Map<Long, Map<String, Object>> getExperimentsMap() {
      // Keyed by variant id; each inner map and the outer map are unmodifiable.
      Map<Long, Map<String, Object>> infoMap = new HashMap<Long, Map<String, Object>>();
      
      PersistedState snapshot = experimentProcessor.getSnapshot();
      if (snapshot == null)
         return Collections.unmodifiableMap(infoMap);
      
      BaseConfig config = snapshot.getConfig();
      if (!(config instanceof LocalMetaData))
         return Collections.unmodifiableMap(infoMap);
      
      LocalMetaData metadata = (LocalMetaData) config;
      Iterator<AbVariant> iter = metadata.getVariants().iterator();
      while (iter.hasNext()) {
         AbVariant v = iter.next();
         Map<String, Object> data = new HashMap<String, Object>();
         data.put(strings[18], v.getVariantId());
         data.put(strings[17], v.getVariantName());
         data.put(strings[19], v.getTestId());
         data.put(strings[16], v.getTestName());
         infoMap.put(v.getVariantId(), Collections.unmodifiableMap(data));
         
         if (BuildFlags.enabled) { break; }
      }
      
      return Collections.unmodifiableMap(infoMap);
   }
   
   public String getApiKey() {
      return apiKey;
   }
   
   /**
    * fireRunListener reads this field when a queued task runs, so a replacement also applies to
    * run tasks already waiting on asyncQueue.
    */
   public void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
      this.experimentRunListener = listener;
   }

   public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
      this.processedListeners.add(listener);
   }
   
   public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
      this.processedListeners.remove(listener);
   }

   /**
    * Returns the ids of the currently enrolled experiments.
    */
   final synchronized Set<Long> getEnrolledIds() {
      return experimentProcessor.getEnrolledIds();
   }

   public synchronized SettingsSource getAttributeProvider() {
      return settings;
   }

   public synchronized TestState getCurrentState() {
      return experimentProcessor.getTestState();
   }

   public synchronized Map<String, Object> getAttributes() {
      // Wrapped as unmodifiable, unlike the user attribute map returned below.
      return Collections.unmodifiableMap(conditionEvaluator.getCustomAttributes());
   }
   
   public synchronized Map<String, Object> getUserAttributes() {
      return conditionEvaluator.getUserAttributes();
   }

   public synchronized Map<String, Object> getFilteredAttributes(AttributeFilter filter) {
      return conditionEvaluator.getFiltered(filter);
   }

   public synchronized Map<String, Object> getAttributesFor(EventType type) {
      return conditionEvaluator.getAttributes(type);
   }

   public synchronized Map<String, Boolean> getFlags() {
      // Flag, group and event views are wrapped as unmodifiable before leaving the lock.
      return Collections.unmodifiableMap(flagsProvider.getResults());
   }

   public synchronized Map<String, Set<String>> getGroups() {
      return Collections.unmodifiableMap(groupStore.getGroups());
   }

   public synchronized List<Map<String, Object>> getAttributeList() {
      return Collections.unmodifiableList(attributeStore.getEvents());
   }
   
}
