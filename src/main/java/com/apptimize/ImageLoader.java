/*
 * Works out the image URIs that variable sets refer to, fetches the ones not yet held, and stores
 * each as a BitmapDrawable in a URI-to-drawable map with a weakly keyed reverse map. fetch, load
 * and the reflective imageLoad reach startLoad, which bumps a generation counter and sends each
 * URI, by scheme, to the Downloader or the SnapshotReporter. deliver and fail then take URIs out
 * of the pending set until finishIfIdle posts that generation's callbacks. A newer load clears the
 * pending set and callbacks, so an older generation's images are still cached but its callbacks
 * are dropped.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the images referenced by variables and keeps drawables mapped to their URIs.
 */
public class ImageLoader implements MetaDispatcher, SyncedStore {
    /**
     * When true, startLoad fetches URIs again even if a drawable for them is already cached.
     */
    public static boolean isDebug;
    private static final String[] s = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
    });
    static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Property keys that resolveUris runs through a converter; isKnownKey checks against the same
     * set.
     */
    private static final Set<String> knownKeys = Collections.unmodifiableSet(new KeySet());
    /**
     * Request a generation so that we are able to invalidate old requests
     */
    private int generation;

    /**
     * Map of URI -> image
     */
    Map<URI, Drawable> drawablesByUri;
    /**
     * Reverse map image -> URI
     */
    Map<Drawable, URI> uriByDrawable;

    /**
     * Set of URIs that need to be fetched still
     */
    private Set<URI> pendingUris;
    /**
     * Records the generation under which each URI was handed to the listener, so
     * handleImageMessage can deliver the uploaded image under that generation.
     */
    private Map<URI, Integer> loadGenerations;
    /**
     * Map {@code generation #} -> callback runnables
     */
    Map<Integer, List<Runnable>> pendingCallbacks;

    final DiskCache diskCache;

    final Downloader downloader;

    final Context appContext;
    private final EventScheduler scheduler;
    final ExecutionContext executionContext;
    ProxyHook proxyHook;
    ReflectionHook reflectionHook;

    /**
     * Collects the URIs found while resolving variables
     */
    private UriDrawableRecorder resultTracker;

    /**
     * Holds one converter per known key, each built on resultTracker; resolveUris reads the
     * tracker's URIs after applying them.
     */
    private Map<String, ValueConverter<?, ?>> converters;

    /**
     * While this is null, startLoad drops URIs with the s[15] scheme from pending instead of
     * uploading them.
     */
    SnapshotReporter listener;

    /**
     * XORs every character of the given strings with a repeating five-value key.
     */
    private static String[] decode(String[] encoded) {
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 57;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public static boolean isKnownKey(String key) {
        return knownKeys.contains(key);
    }

    public ImageLoader(Context applicationContext,
                       EventScheduler scheduler,
                       ExecutorService executor,
                       OfflineController offlineController,
                       ExecutionContext executionContext) {
        drawablesByUri = new HashMap<URI, Drawable>();
        // Weak keys let a drawable that only this reverse map still refers to be
        // garbage-collected.
        uriByDrawable = new WeakHashMap<Drawable, URI>();
        this.pendingUris = new HashSet<URI>();
        this.loadGenerations = new HashMap<URI, Integer>();
        this.pendingCallbacks = new ConcurrentHashMap<Integer, List<Runnable>>();
        this.diskCache = new DiskCache(this);
        this.generation = 0;
        // Keeps the application-wide context rather than the one passed in.
        this.appContext = applicationContext.getApplicationContext();
        this.scheduler = scheduler;
        this.executionContext = executionContext;
        // Both hooks bind private methods of this class by reflection. If a lookup fails, the
        // error is logged and that hook, and any hook after it, stays null.
        try {
            this.proxyHook = new ProxyFactory(this).register(s[3], ImageLoader.class.getDeclaredMethod(
                    "showImage", String.class)).build(executionContext.getRuntime());
            this.reflectionHook = new ReflectionFactory(this).register(s[4], ImageLoader.class.getDeclaredMethod(
                    "imageLoad", String.class)).build(executionContext.getRuntime());
        } catch (NoSuchMethodException e) {
            Logger.forcedError(TAG, s[5], e);
        }
        this.downloader = new Downloader(new DownloadBridge(this), applicationContext, executor, offlineController, diskCache);

        resultTracker = new UriDrawableRecorder(this);
        converters = new HashMap<String, ValueConverter<?, ?>>();
        for (String key : knownKeys)
            converters.put(key, DrawableConverter.forMapper(resultTracker));
    }

    public void setListener(SnapshotReporter listener) {
        this.listener = listener;
    }

    /**
     * Called reflectively through {@link #proxyHook}.
     */
    private void showImage(String uri) {
        try {
            URI fi = new URI(uri);
            this.diskCache.markUsed(fi);
        } catch (URISyntaxException e) {
            Logger.forcedWarn(TAG, s[6], e);
        }
    }

    /**
     * Called reflectively through {@link #reflectionHook}.
     */
    private void imageLoad(String uri) {
        // The runtime must be ready before a load starts. Like load, this call begins a new
        // generation, so the callbacks of any load still running are abandoned.
        this.executionContext.getRuntime().ensureReady();
        try {
            URI fi = new URI(uri);
            List<URI> uris = new LinkedList<URI>();
            uris.add(fi);
            this.startLoad(uris, new EmptyRunnable(this));
        } catch (URISyntaxException e) {
            Logger.forcedWarn(TAG, s[21], e);
        }

    }

    /**
     * Calls toViewValue only for its side effects and ignores the result. A value that is not of
     * the converter's source type raises JSONException; because resolveUris wraps its whole loop,
     * that ends processing of every remaining criterion.
     */
    private static <S, T> void convertAndApply(ValueConverter<S, T> converter, Object o) throws JSONException {
        if (converter.getSourceType().isInstance(o))
            converter.toViewValue(converter.getSourceType().cast(o));
        else
            throw new JSONException(s[7] + o);
    }

    /**
     * Clears the tracker, runs each PropertyChange whose key has a converter, and returns the URIs
     * the tracker gathered. After a JSONException or ImageLoadException, the URIs gathered before
     * the failure are still returned.
     */
    private synchronized List<URI> resolveUris(List<VariableSet> variableSets) {
        List<Criterion> variables = VariableSet.collectCriteria(variableSets);
        resultTracker.clearUris();
        try {
            for (Criterion v : variables) {
                if (v instanceof PropertyChange && converters.containsKey(((PropertyChange) v).getKey()))
                    convertAndApply(converters.get(((PropertyChange) v).getKey()), ((PropertyChange) v).getValue());
            }
        } catch (JSONException e) {
            Logger.forcedWarn(TAG, s[23], e);
        } catch (ImageLoadException e) {
            Logger.forcedWarn(TAG, s[22], e);
        }
        return resultTracker.getUris();
    }

    /**
     * Loads one image, running the callback once it has arrived
     */
    void load(String url, Runnable callback) {
        // URI.create throws IllegalArgumentException for a malformed url, before any generation
        // starts.
        startLoad(Collections.singletonList(URI.create(url)), callback);
    }

    public void fetch(List<VariableSet> variableSets, Runnable callback) {
        List<URI> uris = resolveUris(variableSets);
        // When there is nothing to load, the callback runs at once on the calling thread, without
        // a new generation or a trip through the scheduler.
        if (uris.isEmpty()) {
            callback.run();
        } else {
            startLoad(uris, callback);
        }
    }

    private synchronized void startLoad(List<URI> uris, Runnable callback) {
        // Each call starts a new generation and drops the previous one's pending URIs and
        // callbacks, so only the latest request's callback can still fire.
        this.generation += 1;
        this.pendingUris.clear();
        this.pendingCallbacks.clear();
        for (URI u : uris) {
            // Cached URIs are skipped unless isDebug is set, and a skipped URI never enters
            // pendingUris.
            if (!drawablesByUri.containsKey(u) || isDebug) {
                Logger.forcedDebug(TAG, s[17] + u);
                pendingUris.add(u);

                String scheme = u.getScheme();
                // URIs are routed by scheme. s[15] goes to the listener for upload, with its
                // generation recorded. s[16] or s[14] goes to the downloader, tagged with the
                // generation. s[18] and any other scheme leave pending at once, the other schemes
                // with a warning.
                if (s[15].equals(scheme)) {
                    if (listener != null) {
                        this.loadGenerations.put(u, generation);
                        listener.uploadFromUri(u);
                    } else {
                        pendingUris.remove(u);
                    }
                } else if (s[16].equals(scheme) || s[14].equals(scheme)) {
                    downloader.download(u, generation);
                } else if (s[18].equals(scheme)) {
                    pendingUris.remove(u);
                } else {
                    Logger.forcedWarn(TAG, s[19] + u);
                    pendingUris.remove(u);
                }
            }

        }
        // The callback is registered only after dispatch. If every URI was cached or dropped (for
        // example, two already-cached URIs), pendingUris is empty and finishIfIdle posts the
        // callback during this call.
        pendingCallbacks.put(generation, new ArrayList<Runnable>());
        pendingCallbacks.get(generation).add(callback);
        this.finishIfIdle(generation);
    }

    /**
     * Schedules the callbacks once no URIs are pending for the current generation
     */
    private synchronized void finishIfIdle(final int g) {
        if (g != this.generation) {
            //the request is no longer valid.
            return;
        }
        if (this.pendingUris.isEmpty()) {
            // BatchRunner is given g, the key of this generation's entry in pendingCallbacks. The
            // disk cache is told the load is complete just after the post.
            scheduler.post(new BatchRunner(this, g));

            diskCache.onLoadComplete();
        }
    }

    /**
     * Puts the image to cache and removes from pending
     *
     * @param u   URI to put in the cache
     * @param bmp Bitmap data
     */
    private synchronized void cacheBitmap(URI u, Bitmap bmp) {
        // Passing the app resources makes the drawable take the device's display density.
        Drawable img = new BitmapDrawable(appContext.getResources(), bmp);
        this.diskCache.markUsed(u);
        this.drawablesByUri.put(u, img);
        // Both maps are updated together, so DrawableUriMapperImpl.getUri returns this URI for the
        // drawable instead of making up a new one.
        this.uriByDrawable.put(img, u);
        this.pendingUris.remove(u);
    }

    /**
     * Puts the image to cache and runs callback after all images are loaded if its gen is current
     *
     * @param u   URI to put in the cache
     * @param bmp Bitmap data
     * @param g   Request generation
     */
    final synchronized void deliver(URI u, Bitmap bmp, int g) {
        Logger.forcedInfo(TAG, s[20] + u);
        // The image is cached even when g is stale; finishIfIdle only decides whether callbacks
        // get posted.
        cacheBitmap(u, bmp);
        finishIfIdle(g);
    }

    /**
     * Gives up on a URI whose image could not be had, so that its generation can finish
     *
     * @param u URI that failed
     * @param g Request generation
     */
    final synchronized void fail(URI u, int g) {
        this.pendingUris.remove(u);
        finishIfIdle(g);
    }

    private byte[] decodeDataUri(final String data) throws IOException {
        // Text without the s[0] prefix is rejected with an IOException. Otherwise, whatever
        // follows the first s[2].length() characters goes to AssetUtil.decode.
        if (!data.startsWith(s[0])) {
            throw new IOException(s[1] + data);
        }
        return AssetUtil.decode(data.substring(s[2].length()));
    }

    /**
     * Handles an image payload: stores its bytes and delivers the bitmap if a load is waiting for it
     */
    public void handleImageMessage(final JSONObject jsonResponse) {
        try {
            byte[] imageBytes = decodeDataUri(jsonResponse.getString(s[13]));
            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            URI base = new URI(jsonResponse.getString(s[8]));
            // The raw bytes go to the disk cache before any delivery, whether or not a load is
            // waiting.
            this.diskCache.store(base, imageBytes);
            // Only URIs that startLoad handed to the listener have a recorded generation. Any
            // other payload is stored on disk and logged, but not cached in memory.
            if (this.loadGenerations.containsKey(base)) {
                deliver(base, bmp, this.loadGenerations.get(base));
            } else {
                Logger.forcedInfo(TAG, s[9] + base);
            }
        } catch (JSONException e) {
            Logger.forcedDebug(TAG, s[11], e);
        } catch (IOException e) {
            Logger.forcedDebug(TAG, s[12], e);
        } catch (URISyntaxException e) {
            Logger.forcedDebug(TAG, s[10], e);
        }
    }

    /**
     * These SyncedStore methods have nothing to do here: sync, flush and sendChecksum are empty,
     * and checksum always returns 0.
     */
    @Override
    public void sync() {

    }

    @Override
    public void flush() {

    }

    @Override
    public long checksum() {
        return 0;
    }

    @Override
    public void sendChecksum() {

    }

    @Override
    public void dispatchAsync(MetaData metaData, Runnable runnable) {
        fetch(metaData.getVariableSets(), runnable);
    }

    @Override
    public void dispatchSync(MetaData metaData, Runnable runnable) {
        // Loads each resolved URI on the calling thread through downloader.getBitmap. The first
        // missing bitmap stops the loop and leaves later URIs uncached. The runnable runs either
        // way, and neither the generation nor the callbacks change.
        for (URI uri : resolveUris(metaData.getVariableSets())) {
            Bitmap b = downloader.getBitmap(uri);
            if (b == null) {
                Logger.forcedWarn(TAG, String.format(s[24], uri));
                break;
            }
            cacheBitmap(uri, b);
        }
        runnable.run();
    }

    public DrawableUriMapper createUriMapper() {
        // Each call makes a new mapper, but every mapper shares this loader's maps and lock.
        return new DrawableUriMapperImpl(this);
    }

    /**
     * Indicates whether all of the images for a request are cached
     *
     * @param variables to query
     * @return true if images are in cache
     */
    public synchronized boolean isCached(List<VariableSet> variables) {
        // One resolved URI missing from drawablesByUri makes the answer false. An empty resolution
        // gives true.
        boolean result = true;
        List<URI> uris = resolveUris(variables);
        for (URI u : uris) {
            if (!drawablesByUri.containsKey(u)) {
                result = false;
                break;
            }
        }
        return result;
    }
}
