/*
 * Gathers facts about the app and device: whether the build is debuggable or signed with a
 * matching certificate, which process is running, a device property read by reflection or a shell
 * command, version and model strings, and manifest meta-data. Most helpers are static and keep
 * their results in static fields, so the first answer is reused for the life of the class loader.
 * verifyAndLoadConfig ties several together: it takes text placed in a ConfigHolder by
 * createConfigHolder, checks it against the app key, then blocks while a ConfigFetchTask runs on
 * the shared executor. Instances only carry a bound ExecutionContext and a setup flag.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEnvironment {
  /**
   * Decoded string table; every message, key and lookup name in this class is taken from it by
   * index.
   */
  private static final String[] stringTable;
  static final String logTag;
  /**
   * Characters that a certificate subject name must all contain for hasValidSignature to accept
   * it.
   */
  private static final Set<String> requiredCertChars;
  /**
   * Null until isDebuggable first runs; afterwards holds that first answer whatever context later
   * calls pass.
   */
  private static Boolean debuggableCache = null;
  /**
   * Filled by getDeviceProperty and never cleared; it has no lock, so two threads may both compute
   * it on first use.
   */
  private static String cachedProperty = null;

  static {
    String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    stringTable = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      // Each entry is decoded once here and interned, so later lookups by index do no work.
      stringTable[i] = decode(encoded[i]);
    }
    logTag = DeviceEnvironment.class.getSimpleName();
    // Built after stringTable is filled, because it reads three of its entries.
    requiredCertChars = new HashSet<String>(Arrays.asList(stringTable[45], stringTable[43], stringTable[44]));
  }

  // Stored strings are XOR-masked with a repeating five-character key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 125;
          break;
        case 1:
          mask = 119;
          break;
        case 2:
          mask = 89;
          break;
        case 3:
          mask = 119;
          break;
        default:
          mask = 122;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // XOR with the same mask restores the character, so applying decode twice gives back the
    // input.
    return new String(chars).intern();
  }

  public static String loadStoredString(final Context abstractContext, ExecutionContext context) {
    Context applicationContext = abstractContext.getApplicationContext();
    final AtomicReference<String> atomicReference = new AtomicReference<String>(null);
    // Reads the stored value synchronously first; the asynchronous load below only runs when
    // nothing is stored yet.
    atomicReference.set(DeviceInfo.getInstance().getString(applicationContext, stringTable[21], null));
    if (atomicReference.get() == null) {
      DeviceInfo.getInstance().loadAsync(applicationContext, new ReferenceUpdater(atomicReference));
    }
    // Returns whatever the reference holds now, so if the asynchronous load has not yet written
    // it, the caller gets null.
    return atomicReference.get();
  }

  public static boolean isMainThread() {
    return Looper.getMainLooper() == Looper.myLooper();
  }

  /**
   * Synchronized so the first check and its caching happen once; later calls return the cached
   * value and ignore their arguments.
   */
  public static synchronized boolean isDebuggable(Context context, ExecutionContext context2) {
    if (debuggableCache == null) {
      debuggableCache = DeviceEnvironment.hasValidSignature(context, context2);
    }
    return debuggableCache;
  }

  private static boolean hasValidSignature(Context object, ExecutionContext object2) {
    // When this flag is set, the loop below stops after the first signature.
    boolean bl = Apptimize.earlyExitFlag;
    // 2 == ApplicationInfo.FLAG_DEBUGGABLE
    if ((object.getApplicationInfo().flags & 2) != 0) {
      return true;
    }
    PackageInfo packageInfo;
    try {
      // 64 == PackageManager.GET_SIGNATURES
      packageInfo = object.getPackageManager().getPackageInfo(object.getPackageName(), 64);
    }
    catch (PackageManager.NameNotFoundException nameNotFoundException) {
      Logger.error(logTag, stringTable[12], nameNotFoundException);
      return false;
    }
    CertificateFactory certificateFactory;
    try {
      certificateFactory = CertificateFactory.getInstance(stringTable[9]);
    }
    catch (CertificateException certificateException) {
      Logger.error(logTag, stringTable[11], certificateException);
      return false;
    }
    // A certificate is accepted when the set of single characters in its subject name includes
    // every entry of requiredCertChars; split("") breaks the name into one-character strings, so
    // order and repeats do not matter.
    Signature[] arrsignature = packageInfo.signatures;
    int n2 = 0;
    while (n2 < arrsignature.length) {
      try {
        X509Certificate x509Certificate = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(arrsignature[n2].toByteArray()));
        if (new HashSet<String>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(requiredCertChars)) {
          return true;
        }
        // Certificates that fail to match are reported as a diagnostic event only when an
        // ExecutionContext was supplied.
        if ((packageInfo.applicationInfo.flags & 2) != 0 && object2 != null) {
          object2.getOwner().reportEventWithData(DiagnosticEvent.DEBUG_CERTIFICATE_MISMATCH, new IssuerParamMap(x509Certificate));
        }
      }
      catch (CertificateException certificateException) {
        // A signature that cannot be parsed is logged and skipped, so the remaining signatures are
        // still checked.
        Logger.warn(logTag, stringTable[10], certificateException);
      }
      ++n2;
      if (bl) {
        break;
      }
    }
    return false;
  }

  public static String getDeviceName(ApptimizeOptions apptimizeOptions, String string) {
    if (apptimizeOptions.getDeviceName() != null) {
      return apptimizeOptions.getDeviceName();
    }
    // The suffix is the first six characters of the given string, which must be at least six long;
    // for model "Pixel 7" and string "a1b2c3d4" the result is "Pixel 7 a1b2c3".
    return Build.MODEL + " " + string.substring(0, 6);
  }

  /**
   * The boolean argument is stored as given under its own key, next to two fixed entries, the OS
   * release and the app version name.
   */
  public static JSONObject buildDeviceInfo(Context context, boolean bl) throws JSONException {
    JSONObject deviceInfo = new JSONObject();
    deviceInfo.put(stringTable[36], stringTable[35]);
    deviceInfo.put(stringTable[37], stringTable[38]);
    deviceInfo.put(stringTable[33], Build.VERSION.RELEASE);
    deviceInfo.put(stringTable[34], bl);
    deviceInfo.put(stringTable[39], DeviceEnvironment.getAppVersionName(context));
    return deviceInfo;
  }

  public static String getSystemProperty() {
    // Returns the named JVM property, or the stored default when it is unset.
    return System.getProperty(stringTable[41], stringTable[42]);
  }

  public static String getDeviceProperty(ExecutionContext executionContext) {
    if (cachedProperty != null) {
      return cachedProperty;
    }
    try {
      // Looks up a static method taking one String and invokes it with a null receiver; if it
      // returns null, the field stays null and the next call repeats the lookup.
      cachedProperty = (String)Class.forName(stringTable[28]).getMethod(stringTable[26], String.class).invoke(null, stringTable[29]);
      return cachedProperty;
    }
    catch (ClassNotFoundException classNotFoundException) {
      Logger.info(logTag, stringTable[23], classNotFoundException);
    }
    catch (NoSuchMethodException noSuchMethodException) {
      Logger.info(logTag, stringTable[30], noSuchMethodException);
    }
    catch (IllegalAccessException illegalAccessException) {
      Logger.error(logTag, stringTable[25], illegalAccessException);
    }
    catch (InvocationTargetException invocationTargetException) {
      Logger.error(logTag, stringTable[22], invocationTargetException);
    }
    // Reached only when the reflective lookup threw; runs a command and uses just its first output
    // line.
    try {
      Process process = Runtime.getRuntime().exec(stringTable[24]);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line = reader.readLine();
        // A command with no output falls back to getSystemProperty, as does an I/O failure below.
        cachedProperty = line != null ? line : DeviceEnvironment.getSystemProperty();
      } finally {
        // The process is destroyed whether or not reading succeeded, so a command that keeps
        // running is not left behind.
        process.destroy();
      }
      return cachedProperty;
    }
    catch (IOException ioException) {
      Logger.error(logTag, stringTable[27], ioException);
      executionContext.getOwner().reportEvent(DiagnosticEvent.PROPERTY_COMMAND_FAILED);
      cachedProperty = DeviceEnvironment.getSystemProperty();
      return cachedProperty;
    }
  }

  public static boolean isNonStandardDevice(ExecutionContext executionContext) {
    String property = DeviceEnvironment.getDeviceProperty(executionContext);
    // Emulators are excluded even when they share the prefix; each call here reuses the cached
    // property.
    if (property.startsWith(stringTable[1]) && !property.equals(stringTable[0]) && !DeviceEnvironment.isEmulator(executionContext)) {
      return true;
    }
    return false;
  }

  public static boolean isEmulator(ExecutionContext executionContext) {
    String property = DeviceEnvironment.getDeviceProperty(executionContext);
    if (property.equals(stringTable[3]) || property.startsWith(stringTable[2])) {
      return true;
    }
    return false;
  }

  public static boolean isBrandedDevice(ExecutionContext executionContext) {
    return DeviceEnvironment.getDeviceProperty(executionContext).endsWith(stringTable[32]);
  }

  public static boolean isDeviceType(ExecutionContext executionContext) {
    return DeviceEnvironment.getDeviceProperty(executionContext).equals(stringTable[31]);
  }

  public static ConfigHolder createConfigHolder(Context context) {
    ConfigHolder configHolder = new ConfigHolder();
    ConfigHolder.setText(configHolder, "");
    // Below API 14 the holder is returned with the empty text set above, so verifyAndLoadConfig
    // sees a code shorter than 12 and returns false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return configHolder;
    return ClipboardReader.readClipboardText(context, configHolder);
  }

  public static boolean verifyAndLoadConfig(Context context, String appKey, final ConfigHolder configHolder, InstantUpdateCallback instantUpdateCallback, ExecutionContext executionContext) {
    // A stored flag short-circuits the whole check; no clipboard code or network task is needed.
    if (DeviceInfo.getInstance().getBoolean(context, stringTable[16], false)) {
      Logger.debug(logTag, stringTable[17]);
      return true;
    }
    final String code = ConfigHolder.getText(configHolder);
    // The first 12 characters of the code must end the app key; for code "abcdefghijklXYZ" the key
    // must end in "abcdefghijkl", and any shorter code is rejected.
    if (code.length() >= 12 && appKey.endsWith(code.substring(0, 12))) {
      AtomicBoolean paired = new AtomicBoolean(false);
      Future<?> future = ExecutorHolder.executor.submit(new ConfigFetchTask(code, instantUpdateCallback, context, executionContext, paired));
      try {
        // Blocks the calling thread until the fetch task has finished; the task reports success
        // only through the paired flag.
        future.get();
      }
      catch (InterruptedException interruptedException) {
        // Restores the interrupt status before wrapping, so callers further up can still see that
        // the thread was interrupted.
        Thread.currentThread().interrupt();
        throw new RuntimeException(interruptedException);
      }
      catch (ExecutionException executionException) {
        throw new RuntimeException(executionException);
      }
      if (paired.get()) {
        // Success is stored so later launches can skip the check.
        DeviceInfo.getInstance().putBoolean(context, stringTable[14], true);
        return true;
      }
      Logger.error(logTag, stringTable[15] + code);
      return false;
    }
    return false;
  }

  public static boolean isMainProcess(Context context) {
    try {
      PackageManager packageManager = context.getPackageManager();
      // getCurrentProcessName returns an empty string when the process cannot be found, which
      // makes this comparison false.
      return packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(DeviceEnvironment.getCurrentProcessName(context));
    }
    catch (PackageManager.NameNotFoundException nameNotFoundException) {
      Logger.forcedError(logTag, stringTable[40]);
      return false;
    }
  }

  public static boolean hasExternalActivity(Context context) {
    boolean bl = Apptimize.earlyExitFlag;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      ActivityInfo[] activities = packageInfo.activities;
      int n = activities.length;
      int n2 = 0;
      while (n2 < n) {
        if (!activities[n2].processName.equals(packageInfo.applicationInfo.processName)) {
          return true;
        }
        ++n2;
        // With the early-exit flag set, only the first activity is compared.
        if (bl) break;
      }
      return false;
    }
    catch (PackageManager.NameNotFoundException nameNotFoundException) {
      Logger.forcedError(logTag, stringTable[13]);
      // A failed package lookup is treated as though some activity runs in another process.
      return true;
    }
  }

  public static String getCurrentProcessName(Context context) {
    boolean bl = Apptimize.earlyExitFlag;
    // getRunningAppProcesses may return null, which is logged and turned into an empty name.
    List<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager)context.getSystemService(stringTable[8])).getRunningAppProcesses();
    if (list == null) {
      Logger.forcedWarn(logTag, stringTable[6]);
      return "";
    }
    for (ActivityManager.RunningAppProcessInfo processInfo : list) {
      // The current process is matched by pid, not by name.
      if (processInfo.pid == android.os.Process.myPid()) {
        return processInfo.processName;
      }
      if (bl) break;
    }
    Logger.forcedWarn(logTag, stringTable[7]);
    return "";
  }

  public static String getServiceProcessName(Context context, String serviceName) {
    boolean bl = Apptimize.earlyExitFlag;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
      if (packageInfo != null && packageInfo.services != null) {
        ServiceInfo[] services = packageInfo.services;
        int n = services.length;
        int n2 = 0;
        while (n2 < n) {
          ServiceInfo serviceInfo = services[n2];
          // The match is an exact comparison of the service's class name; an unknown name yields
          // an empty string.
          if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
            return serviceInfo.processName;
          }
          ++n2;
          if (bl) break;
        }
      }
      Logger.forcedWarn(logTag, stringTable[20] + serviceName + stringTable[19]);
      return "";
    }
    catch (PackageManager.NameNotFoundException nameNotFoundException) {
      Logger.forcedError(logTag, stringTable[18]);
      return "";
    }
  }

  public static String getAppVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException nameNotFoundException) {
      Logger.error(logTag, stringTable[5], nameNotFoundException);
      // Falls back to a stored string rather than null when the package cannot be read.
      return stringTable[4];
    }
  }

  public static String getDeviceModelName() {
    String manufacturer = Build.MANUFACTURER;
    // Only the first letter is changed; for manufacturer "google" and model "Pixel 7" the result
    // is "Google Pixel 7".
    if (Character.isLowerCase(manufacturer.charAt(0))) {
      manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
    }
    return manufacturer + " " + Build.MODEL;
  }

  public static String getSdkVersion() {
    return Integer.toString(Build.VERSION.SDK_INT);
  }

  /**
   * Set only through bind; nothing else in the shown code reads it.
   */
  private ExecutionContext core;
  private boolean setUp = false;

  /**
   * @return True when the class of the given name can be loaded
   */
  public boolean isAvailable(String className) {
    try {
      // Uses the caller's class loader and also runs the class's static initializer if it loads.
      Class.forName(className);
      return true;
    }
    catch (ClassNotFoundException classNotFoundException) {
      return false;
    }
  }

  public synchronized void bind(ExecutionContext core) {
    this.core = core;
  }

  /**
   * @return The library's properties: the meta-data of the app's manifest under the library's own keys
   */
  public Properties readProperties(Context context) {
    Properties properties = new Properties();
    try {
      Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      if (metaData != null) {
        for (String key : metaData.keySet()) {
          // Keys outside allowedPropertyKeys and null values are dropped; other values are turned
          // into text, so integer meta-data 5 becomes "5".
          if (metaData.get(key) != null && ExperimentController.allowedPropertyKeys.contains(key)) {
            properties.setProperty(key, String.valueOf(metaData.get(key)));
          }
        }
      }
    }
    catch (PackageManager.NameNotFoundException nameNotFoundException) {
      // On lookup failure the empty Properties object is returned instead of throwing.
      Logger.error(logTag, String.valueOf(nameNotFoundException.getMessage()), nameNotFoundException);
    }
    return properties;
  }

  /**
   * Setup state is a one-way flag: nothing here sets it back to false.
   */
  public synchronized void finishSetup() {
    setUp = true;
  }

  public synchronized boolean isSetUp() {
    return setUp;
  }

  public static boolean isExplicitlyEnabled(Activity activity) {
    // A null activity counts as not enabled; the annotation is looked up on the activity's runtime
    // class.
    if (activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class)) {
      return true;
    }
    return false;
  }

}
