/*
 * Captures an activity's screen into a bitmap, turns it through an ImageDetector into JSON
 * payloads carrying a base64 image, its bounds, a running message index and the session id, and
 * sends them over a ServerConnection. performCapture and captureForReport assert the scheduler's
 * thread, grab the bitmap and view description, and queue tasks on the scheduler. captureCount
 * numbers the payloads and is committed only after a payload builds, while targetCount, active,
 * captured and enabled together gate maybeCapture. Build and capture failures are logged and
 * rescheduled through one of two delayers after 200 ms.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotReporter {
    static final String TAG = SnapshotReporter.class.getSimpleName();

    /**
     * Wraps a SchedulerRegistrar; scheduled 200 ms after build or capture failures and 250 ms by
     * maybeCapture.
     */
    final Delayer delayer;

    final ImageDetector detector;
    private final ViewTracker viewSource;

    private final ServerConnection connection;
    private final EventScheduler scheduler;

    /**
     * Wraps a SchedulerStarter, the same runnable type init posts; performCapture reschedules it
     * 200 ms after a failed capture.
     */
    private final Delayer retryDelayer;

    /**
     * Copied into every payload; null until setSessionId runs, and reset leaves it unchanged.
     */
    String sessionId = null;
    /**
     * Set by onActive and cleared by each capture, so after a capture maybeCapture stays idle
     * until onActive runs again.
     */
    private boolean active = false;
    /**
     * Index of the last payload handed to sendPayload; the next one uses captureCount + 1, and 0
     * means none since construction or reset.
     */
    int captureCount = 0;

    /**
     * -1 means no target yet; maybeCapture needs it to equal captureCount, which starts at 0 and
     * only grows until reset.
     */
    private int targetCount = -1;
    /**
     * Becomes true only when processCapture gets past building its payload; maybeCapture requires
     * it.
     */
    private boolean captured = false;
    /**
     * Changed by server config; when false, performCapture queues a RecoveryTask instead of
     * capturing the screen.
     */
    private boolean enabled = true;

    public SnapshotReporter(ViewTracker viewSource, ServerConnection connection, DelayerFactory delayerFactory, EventScheduler scheduler) {
        this.viewSource = viewSource;
        this.connection = connection;
        this.scheduler = scheduler;
        detector = new ImageDetector(scheduler.getContext());
        delayer = delayerFactory.create(new SchedulerRegistrar(this, scheduler));
        retryDelayer = delayerFactory.create(new SchedulerStarter(this, scheduler));
    }

    /**
     * Draws the activity's root view, then the root of each view object the tracker reports, onto
     * one ARGB_8888 bitmap the size of the default display, so later views paint over earlier
     * ones.
     */
    private Bitmap captureScreen(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Point size = new Point();
        display.getSize(size);

        Bitmap bitmap = Bitmap.createBitmap(metrics, size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        detector.draw(canvas, ViewUtils.getRootView(activity));

        for (Object viewObject : viewSource.getViewObjects()) {
            detector.draw(canvas, ViewUtils.getRootView(viewObject));
        }

        return bitmap;
    }

    /**
     * Builds an outer object with constant fields, the message index, the session id and optional
     * view details around an inner object holding the base64 image, bounds, encoding and
     * full-screen flag; JSON or stream errors are logged and become AbortException, which each
     * caller here answers by scheduling the delayer.
     */
    private JSONObject buildPayload(DetectionResult detectionResult, int messageIndex, JSONArray activityData) throws AbortException {
        JSONObject json = new JSONObject();

        String base64Image = null;
        try {
            base64Image = AssetUtil.encode(detectionResult.imageStream.toByteArray(), 0);
            json.put(strings[9], strings[18]);
            json.put(strings[10], messageIndex);
            json.put(strings[24], sessionId);

            // With no view description the extended-details object is left out entirely.
            if (activityData != null) {
                JSONObject extendedDetails = new JSONObject();
                extendedDetails.put(strings[11], activityData);
                json.put(strings[17], extendedDetails);
            }

            JSONObject content = new JSONObject();
            content.put(strings[14], base64Image);
            content.put(strings[26], detectionResult.bounds.left);
            content.put(strings[21], detectionResult.bounds.right);
            content.put(strings[20], detectionResult.bounds.top);
            content.put(strings[22], detectionResult.bounds.bottom);
            content.put(strings[19], detectionResult.encoding);
            content.put(strings[15], detectionResult.fullScreen);
            content.put(strings[12], strings[25]);

            json.put(strings[16], content);
        } catch (JSONException e) {
            Logger.forcedWarn(TAG, strings[23], e);
            throw new AbortException(this);
        } catch (IOException e) {
            Logger.forcedWarn(TAG, strings[13], e);
            throw new AbortException(this);
        }

        return json;
    }

    /**
     * Process the given screen data.  Returns a JSONObject representing the packet sent to
     * the server.
     *
     * @throws AbortException if the packet cannot be built.
     */
    private JSONObject buildPayloadFromBitmap(Bitmap bitmap, boolean flipX, ImageDetector detector, int messageIndex, JSONArray activityData) throws AbortException {
        return buildPayload(detector.process(bitmap, flipX), messageIndex, activityData);
    }

    /**
     * Like buildPayloadFromBitmap, but uses the detector's detect pass.  Returns null if the
     * detector gives no result.
     */
    private JSONObject buildDetectedPayload(Bitmap bitmap, ImageDetector detector, int messageIndex, JSONArray activityData) throws AbortException {
        DetectionResult detectionResult = detector.detect(bitmap);
        if (detectionResult == null) {
            return null;
        }

        return buildPayload(detectionResult, messageIndex, activityData);
    }

    /**
     * Does nothing while disconnected; a missing or malformed snapshot section is only logged and
     * leaves enabled unchanged.
     */
    public void applyConfig(JSONObject json) {
        if (!isReady()) {
            return;
        }

        try {
            JSONObject snapshotJson = json.getJSONObject(strings[6]);
            if (snapshotJson.has(strings[8])) {
                enabled = snapshotJson.getBoolean(strings[5]);
            }
        } catch (Exception e) {
            Logger.warn(TAG, strings[7] + json.toString(), e);
        }
    }

    private static final String[] strings = decodeAll(new String[]{
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
    });

    /**
     * Decodes in place and returns the same array, so strings holds decoded values from class
     * load.
     */
    private static String[] decodeAll(String[] encoded) {
        for (int index = 0; index < encoded.length; index++) {
            encoded[index] = decode(encoded[index]);
        }
        return encoded;
    }

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            // XOR is self-inverse; position 7 takes key 71 because 7 % 5 is 2.
            chars[position] = (char) (chars[position] ^ keyAt(position));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int position) {
        switch (position % 5) {
            case 0:
                return 101;
            case 1:
                return 15;
            case 2:
                return 71;
            case 3:
                return 77;
            default:
                return 13;
        }
    }

    /**
     * Sends the device info for the given activity to the server.
     */
    final void captureAndSend(Activity activity) {
        try {
            // Only JSONException from building the info is caught and answered with the delayer;
            // send failures are already absorbed by sendPayload.
            JSONObject deviceInfo = DeviceEnvironment.buildDeviceInfo(activity, false);
            sendPayload(deviceInfo);
        } catch (JSONException e) {
            Logger.info(TAG, strings[0], e);
            delayer.schedule(200L);
        }
    }

    /**
     * Attempts to process the given data, and if successful, sends it to the server.
     */
    final void processCapture(Activity activity, Bitmap bitmap, JSONArray activityData, boolean flipX) {
        try {
            // The next index is stored only after the sends, so if building throws, captureCount
            // is unchanged and a retry reuses it; captureCount 2 gives index 3 and becomes 3 on
            // success.
            int count = captureCount + 1;
            JSONObject payload = buildPayloadFromBitmap(bitmap, flipX, detector, count, activityData);
            sendPayload(payload);
            // Both sends handle their own errors, so once the payload builds the count advances
            // and captured is set even if nothing reached the server.
            captureAndSend(activity);
            captureCount = count;
            captured = true;
        } catch (AbortException e) {
            delayer.schedule(200L);
        }
    }

    /**
     * Captures the screen and the view description of the activity and queues the tasks that
     * process them.
     */
    final void performCapture(Activity activity) {
        // Must run on the scheduler thread; a disconnected reporter returns before capturing.
        scheduler.assertThread();
        if (!isReady()) {
            return;
        }

        try {
            JSONArray activityData = viewSource.describeActivity(activity);
            // An empty view description is reported with a message, but the capture still goes
            // ahead.
            if (activityData.length() == 0) {
                sendMessage(strings[2]);
            }

            active = false;

            if (enabled) {
                Bitmap bitmap = captureScreen(activity);

                // first capture since reset
                if (captureCount == 0) {
                    // These two are queued before the ProcessCaptureTask below, which is queued on
                    // every enabled capture.
                    scheduler.schedule(new ScreenshotTask(this, activity, bitmap));
                    scheduler.schedule(new UploadTask(this, activityData, activity, bitmap));
                }

                scheduler.schedule(new ProcessCaptureTask(this, activity, bitmap, activityData));
            } else {
                scheduler.schedule(new RecoveryTask(this, activity));
            }
        }
        catch (CaptureException e) {
            // Capture and JSON failures here go to retryDelayer, not delayer, after 200 ms.
            Logger.info(TAG, strings[1], e);
            retryDelayer.reschedule(200L);
        } catch (JSONException e) {
            Logger.info(TAG, strings[3], e);
            retryDelayer.reschedule(200L);
        }
    }

    /**
     * Sends the part of the image changed since the last one, if any.
     */
    final void sendDetected(Bitmap bitmap, JSONArray activityData) {
        try {
            int count = captureCount + 1;
            // A null detection yields no payload: nothing is sent and captureCount stays, so the
            // index is not used up.
            JSONObject payload = buildDetectedPayload(bitmap, detector, count, activityData);
            if (payload != null) {
                sendPayload(payload);
                captureCount = count;
            }
        } catch (AbortException e) {
            delayer.schedule(200L);
        }
    }

    private void maybeCapture() {
        // Fires only after a completed capture, a fresh onActive, while connected and enabled, and
        // when the target matches the payload count; targetCount 3 with captureCount 3 schedules,
        // captureCount 2 does not.
        if (captured && active && isReady() && targetCount == captureCount && enabled) {
            delayer.schedule(250L);
        }
    }

    /**
     * Captures the screen and the view description of the activity and queues them for sending.
     */
    final void captureForReport(Activity activity) {
        // Unlike performCapture, it grabs the bitmap before describing the activity, ignores
        // enabled and captureCount, and sends failures to delayer rather than retryDelayer.
        scheduler.assertThread();
        if (!isReady()) {
            return;
        }

        try {
            Bitmap bitmap = captureScreen(activity);

            JSONArray activityData = viewSource.describeActivity(activity);
            if (activityData.length() == 0) {
                sendMessage(strings[29]);
            }

            active = false;

            scheduler.schedule(new SendOnPauseTask(this, bitmap, activityData));
        } catch (CaptureException e) {
            Logger.debug(TAG, strings[28]);
            delayer.schedule(200L);
        } catch (JSONException e) {
            Logger.info(TAG, strings[27], e);
            delayer.schedule(200L);
        }
    }

    public void onActive() {
        // Marking active then checking at once lets a pending target trigger a capture
        // immediately.
        active = true;
        maybeCapture();
    }

    public void applyTargetCount(JSONObject json) {
        try {
            // A missing or non-numeric value is logged, keeps the previous target and skips
            // maybeCapture.
            targetCount = json.getInt(strings[31]);
            maybeCapture();
        } catch (JSONException e) {
            Logger.warn(TAG, strings[32], e);
        }
    }

    public void uploadFromUri(URI uri) {
        scheduler.schedule(new UriUploadTask(this, uri));
    }

    private void sendPayload(JSONObject payload) {
        // Skips silently when disconnected and logs any send exception, so callers never see a
        // failure.
        if (isReady()) {
            try {
                connection.sendMessage(payload);
            } catch (Exception e) {
                Logger.forcedInfo(TAG, strings[30], e);
            }
        }
    }

    final void sendMessage(String action) {
        if (isReady()) {
            try {
                // Same guard and error handling as sendPayload, but passes only the action string
                // to sendIdentity.
                connection.sendIdentity(action);
            } catch (Exception e) {
                Logger.forcedInfo(TAG, strings[4], e);
            }
        }
    }

    public void setSessionId(String sessionId) {
        // Must be called on the scheduler thread; the value appears in every payload built
        // afterwards.
        scheduler.assertThread();
        this.sessionId = sessionId;
    }

    public boolean isReady() {
        // Checks for null first, so a reporter built without a connection is never ready and the
        // guarded methods do nothing.
        return connection != null && connection.isConnected();
    }

    public void reset() {
        // Restores counters, the captured flag and enabled to their initial values; sessionId and
        // active are kept.
        captureCount = 0;
        targetCount = -1;
        captured = false;
        enabled = true;
    }

    public void init() {
        scheduler.post(new SchedulerStarter(this, scheduler));
    }
}
