package com.dalrovex.sdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrovex.analytics.AnalyticsService;
import com.dalrovex.android.utils.AndroidFileNameFactory;
import com.dalrovex.battery.BatteryScanner;
import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.i18n.MovinI18N;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinEntitySubType;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinTileCache;
import com.dalrovex.maps.MovinTileStyle;
import com.dalrovex.positioning.orientation.OrientationSensorFactory;
import com.dalrovex.positioning.step.StepDetectorFactory;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinProximityEngine;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MovinSDK. Use this for initializing the SDK.
 */
public final class MovinSDK {

    /**
     * Service Undefined
     */
    public final static int MOVIN_SERVICE_UNDEFINED = 0;
    /**
     * Service Positioning
     */
    public final static int MOVIN_SERVICE_POSITIONING = 1;
    /**
     * Service Routing / WRS
     */
    public final static int MOVIN_SERVICE_ROUTING = 2;
    /**
     * Service Maps
     */
    public final static int MOVIN_SERVICE_MAPS = 4;
    /**
     * Service Data
     */
    public final static int MOVIN_SERVICE_DATA = 8;

    /**
     * Cache all files related to positioning
     */
    public final static int MOVIN_CACHEABLE_DATA_POSITIONING = 1;
    /**
     * Cache all files related to map data
     */
    public final static int MOVIN_CACHEABLE_DATA_MAP_DATA = 2;
    /**
     * Cache all files related to tiles
     */
    public final static int MOVIN_CACHEABLE_DATA_TILES = 4;
    /**
     * Cache all files related to images
     */
    public final static int MOVIN_CACHEABLE_DATA_IMAGES = 8;
    /**
     * Cache all files related to routing
     */
    public final static int MOVIN_CACHEABLE_DATA_ROUTING = 16;
    /**
     * Cache beacon registry and static beacon files
     */
    public final static int MOVIN_CACHEABLE_DATA_BEACONS = 32;
    /**
     * Cache all files related to translations
     */
    public final static int MOVIN_CACHEABLE_DATA_TRANSLATIONS = 64;
    /**
     * Cache all files related to all above enums
     */
    public final static int MOVIN_CACHEABLE_DATA_ALL = MOVIN_CACHEABLE_DATA_POSITIONING | MOVIN_CACHEABLE_DATA_MAP_DATA | MOVIN_CACHEABLE_DATA_TILES | MOVIN_CACHEABLE_DATA_IMAGES | MOVIN_CACHEABLE_DATA_ROUTING | MOVIN_CACHEABLE_DATA_BEACONS | MOVIN_CACHEABLE_DATA_TRANSLATIONS;

    static Logger logger = LoggerFactory.getLogger(MovinSDK.class);
    /**
     * Tells if the SDK is initialized
     */
    static boolean initialized;
    /**
     * Tells if the SDK is initializing
     */
    static boolean initializing;
    /**
     * Lock object. Used during async init to secure init states are the same for other objects using this MovinSDK object.
     */
    static final Object lock = new Object();
    /**
     * List of init callbacks. Used when async init is called multiple times.
     */
    static List<MovinSDKCallback> callbacks = new ArrayList<>();

    /**
     * Set by initialize and kept across reset. It is null before the first initialize.
     */
    private static Context context;
    private static MovinBeaconScanner beaconScanner;
    private static MovinProximityEngine proximityEngine;
    private static String customer;
    private static String apikey;
    private static int supportedServices;
    /**
     * When true, performChecks reports no error regardless of state.
     */
    private static boolean bypassChecks = false;
    private static HashMap<String, MovinTileStyle> styles;
    private static MovinI18N internationalization;
    private static int maxEntitiesInViewport = 70;

    /**
     * Contains all available maps, keyed by map id.
     */
    static HashMap<String, MovinMap> maps;
    /**
     * Keyed by single cacheable-data bits. Null until setCacheProtocol is first called.
     */
    private static HashMap<Integer, MovinCacheProtocol> cacheProtocols;

    /**
     * Initializes the SDK and uses the default CacheProtocol: {@link MovinCacheProtocol#standard() standard}
     *
     * @param customer Customer name
     * @param apikey   Apikey
     * @param context  Android context
     * @param callback Callback {@link MovinSDKCallback}
     */
    public static void initialize(@NonNull String customer, @NonNull String apikey, Context context, @NonNull MovinSDKCallback callback) {
        synchronized (lock) {
            if (initializing) {
                // Only reached while another initialization holds the credentials, so customer and
                // apikey are set here. Matching credentials queue the callback for the running
                // attempt. Different credentials fail at once and leave the running attempt alone.
                if (!MovinSDK.customer.equals(customer) || !MovinSDK.apikey.equals(apikey))
                    callback.initialized(false, new Exception(String.format(Locale.ENGLISH, "The SDK is already initializing with other credentials than specified. %s != %s || %s != %s", customer, MovinSDK.customer, apikey, MovinSDK.apikey)));
                else
                    callbacks.add(callback);
                return;
            } else {
                // A repeat call with the same credentials succeeds at once without new requests.
                // Any other case resets the SDK and starts over, even if it was already
                // initialized with other credentials.
                if (initialized && MovinSDK.customer.equals(customer) && MovinSDK.apikey.equals(apikey)) {
                    callback.initialized(true, null);
                    return;
                }
            }

            logger.info("Initializing MovinSDK with version {}", getVersionString());
            // reset also empties callbacks, so the new callback is added after this call.
            reset();
            initializing = true;

            MovinSDK.customer = customer;
            MovinSDK.apikey = apikey;
            callbacks.add(callback);
            MovinSDK.context = context;
            UrlFactory.setCustomer(customer);
            UrlFactory.setApikey(apikey);
            FileNameFactory.setCustomerName(customer);
            AndroidFileNameFactory.setContext(context);
            MovinCacheProtocol.setContext(context);
            StepDetectorFactory.setContext(context);
            OrientationSensorFactory.setContext(context);
        }
        // The three configuration requests are chained: styles are requested only after services
        // are handled, and maps only after styles. A failure at any stage reaches
        // receivedException in requestConfig, which fails every queued callback and resets. The
        // lock is released before the first request is issued.
        requestConfig(UrlFactory.getAvailableServicesUrl(), FileNameFactory.getInstance().getServicesFilePath(), new ResponseHandler<Object>() {
            @Override
            public boolean handle(Object data) {
                // The services response must be a JSON array of service names. Names are matched
                // case-insensitively, and unknown names are ignored.
                JSONArray result = (JSONArray) data;
                for (int i = 0; i < result.length(); i++) {
                    logger.verbose("Adding service " + result.optString(i));
                    switch (result.optString(i).toLowerCase(Locale.ENGLISH)) {
                        case "positioning":
                            supportedServices |= MovinSDK.MOVIN_SERVICE_POSITIONING;
                            break;
                        case "routing":
                        // Both names set the same routing bit.
                        case "wrs":
                            supportedServices |= MovinSDK.MOVIN_SERVICE_ROUTING;
                            break;
                        case "maps":
                            supportedServices |= MovinSDK.MOVIN_SERVICE_MAPS;
                            break;
                        case "data":
                            supportedServices |= MovinSDK.MOVIN_SERVICE_DATA;
                    }
                }

                logger.debug("Initialize AnalyticsService.");
                AnalyticsService._initialize();


                requestConfig(UrlFactory.getStylesUrl(), FileNameFactory.getInstance().getStylesFilePath(), new ResponseHandler<Object>() {
                    @Override
                    public boolean handle(Object data) {
                        JSONArray jsonArray = (JSONArray) data;
                        // Styles are keyed by their "name" field. An entry that fails to parse is
                        // logged and skipped. A duplicate name keeps the later entry.
                        styles = new HashMap<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject json = jsonArray.getJSONObject(i);
                                styles.put(json.getString("name"), new MovinTileStyle(json));
                            } catch (JSONException e) {
                                logger.error("Cannot get style, JSON Exception occurred: {}", e.getLocalizedMessage());
                                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                            }
                        }

                        requestConfig(UrlFactory.getMapsUrl(false, false), FileNameFactory.getInstance().getMapsFilePath(), new ResponseHandler<Object>() {
                            @Override
                            public boolean handle(Object data) {
                                JSONArray result = (JSONArray) data;
                                // Maps are keyed by id. If two entries share an id, the later one
                                // wins. Entries that fail to parse are skipped.
                                MovinSDK.maps = new HashMap<>();
                                for (int i = 0; i < result.length(); i++) {
                                    try {
                                        JSONObject json = result.getJSONObject(i);
                                        MovinMap map = new MovinMap(json);
                                        MovinSDK.maps.put(map.getId(), map);
                                    } catch (JSONException e) {
                                        logger.error("Cannot create map due to JSON exception: {}", e.getLocalizedMessage());
                                        logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                                    }
                                }

                                // Zero usable maps counts as a failed initialization even when
                                // services and styles loaded. Every queued callback gets the error
                                // and the SDK returns to the uninitialized state.
                                if(MovinSDK.maps.size() == 0){
                                    synchronized (lock) {
                                        for (MovinSDKCallback callback : callbacks) {
                                            callback.initialized(false, new Exception("No maps available"));
                                        }
                                        callbacks.clear();
                                        reset();
                                    }

                                    return false;
                                }

                                // Flags change and callbacks are notified under the lock, so a
                                // concurrent initialize call either joins the queue before this
                                // point or sees initialized afterwards.
                                synchronized (lock) {
                                    initialized = true;
                                    initializing = false;
                                    for (MovinSDKCallback callback : callbacks) {
                                        callback.initialized(true, null);
                                    }
                                    callbacks.clear();
                                }
                                return true;
                            }
                        });
                        return true;
                    }
                });
                return true;
            }
        });
    }

    /**
     * Resets all data and stops all tasks. This resets the SDK to an uninitialized state
     */
    public static void reset() {
        // Runs without taking the lock itself. Callers inside initialization already hold it.
        if (maps != null) {
            for (Map.Entry<String, MovinMap> map : maps.entrySet()) {
                map.getValue().reset();
            }
        }

        if (beaconScanner != null) {
            beaconScanner.onStop();
        }

        // The analytics and battery instances may not exist yet. They are deinitialized only when
        // present.
        AnalyticsService analyticsService = AnalyticsService._instanceAlways();
        if (analyticsService != null)
            analyticsService._deinitialize();
        MovinTileCache.resetTileCaches();

        BatteryScanner batteryScanner = BatteryScanner._instanceAlways();
        if(batteryScanner != null)
            batteryScanner._deinitialize();

        UrlFactory.setCustomer(null);
        UrlFactory.setApikey(null);
        FileNameFactory.setCustomerName(null);

        // proximityEngine, styles, cacheProtocols, context and maxEntitiesInViewport survive a
        // reset. Only the fields below are cleared.
        initializing = false;
        initialized = false;
        supportedServices = 0;
        callbacks.clear();
        customer = null;
        apikey = null;
        maps = null;
        beaconScanner = null;
        internationalization = null;
    }

    /**
     * Returns the shared beacon scanner instance.
     *
     * @return shared beacon scanner
     * @throws Exception If creating the scanner or the proximity engine fails.
     */
    public static MovinBeaconScanner getBeaconScanner() throws Exception{
        // Created lazily from the stored context. After a reset, a new scanner is created but the
        // existing proximity engine is reused. The battery scanner and analytics are hooked to
        // each new scanner.
        if (beaconScanner == null) {
            beaconScanner = new MovinBeaconScanner(getProximityEngine(), context);
            if (AnalyticsService._instanceAlways() != null) {
                AnalyticsService._instanceAlways()._hookToScanner(beaconScanner);
            }
            BatteryScanner._initialize(beaconScanner);
        }

        return beaconScanner;
    }

    /**
     * Returns the shared proximity engine.
     *
     * @return shared engine
     * @throws Exception If creating the engine fails.
     */
    public static MovinProximityEngine getProximityEngine() throws Exception {
        if (proximityEngine == null) {
            proximityEngine = new MovinProximityEngine(context);
        }

        return proximityEngine;
    }

    /**
     * Get all maps. Throws if the SDK is not yet initialized
     *
     * @return maps
     */
    @NonNull
    public static List<MovinMap> getMaps() {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null)
            throw e;

        // Returns a copy, so callers cannot change the SDK's map set. Order follows HashMap
        // iteration and is unspecified.
        return new ArrayList<>(maps.values());
    }

    /**
     * Get a specific map. Throws if the SDK is not yet initialized
     *
     * @param mapId Map id
     * @return map, or null if no map has this id
     */
    @Nullable
    public static MovinMap getMap(@NonNull String mapId) {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null)
            throw e;

        return maps.get(mapId);
    }

    /**
     * Gets the entities of all maps whose sub type is one of the given ones, at most max of them.
     * A shape or floor, where given, keeps only the entities inside that shape or on that floor.
     *
     * @param subTypes sub types to get the entities of
     * @param shape    shape the entities lie in, or null for anywhere
     * @param floor    floor the entities lie on, or null for every floor
     * @param max      largest number of entities to give
     * @param listener listener that gets the entities, or null and the error of a map's data
     */
    public static void getEntity(@NonNull List<MovinEntitySubType> subTypes, @Nullable GeoShape shape, @Nullable Double floor, int max, @NonNull GetDataListener<List<MovinEntity>> listener) {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) {
            listener.onGetData(null, e);
            return;
        }

        Set<String> subTypeNames = new HashSet<>();
        for (MovinEntitySubType subType : subTypes) {
            subTypeNames.add(subType.getName());
        }
        List<MovinMap> mapList = getMaps();
        List<MovinEntity> result = new ArrayList<>();
        int[] pending = {mapList.size()};
        Exception[] error = {null};
        for (MovinMap map : mapList) {
            map.getEntities((List<MovinEntity> entities, Exception exception) -> {
                synchronized (result) {
                    if (exception != null) {
                        error[0] = exception;
                    } else {
                        for (MovinEntity entity : entities) {
                            if (result.size() < max && subTypeNames.contains(entity.getSubType().getName())
                                    && (floor == null || entity.getFloor() == floor)
                                    && (shape == null || shape.intersects(entity.getGeometry()))) {
                                result.add(entity);
                            }
                        }
                    }
                    if (--pending[0] > 0)
                        return;
                }
                listener.onGetData(error[0] == null ? result : null, error[0]);
            });
        }
    }

    /**
     * Returns true if SDK is initialized
     *
     * @return initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns true if SDK is initializing
     *
     * @return initializing
     */
    public static boolean isInitializing() {
        return initializing;
    }

    /**
     * Returns if a service is supported by the SDK. It depends on environment setup for the specified api key.
     *
     * @param service see {@link MovinSDK MOVIN_SERVICE_*} attributes
     * @return supported
     */
    public static boolean getServiceSupported(int service) {
        // UNDEFINED is used by checks that need only initialization, so it always passes.
        if (service == MOVIN_SERVICE_UNDEFINED) return true;

        // All requested bits must be supported. For example, 3 (POSITIONING | ROUTING) is true
        // only if both are.
        return (supportedServices & service) == service;
    }

    /**
     * Get customer
     *
     * @return customer name
     */
    @Nullable
    public static String getCustomer() {
        return customer;
    }

    /**
     * Get apikey
     *
     * @return apikey
     */
    @Nullable
    public static String getApikey() {
        return apikey;
    }

    /**
     * Get backend version.
     * {@link GetDataListener#onGetData(Object, RuntimeException)} will return the fetched version, a fixed fallback
     * version if the request fails, or null with an exception if the SDK is not initialized
     *
     * @param listener listener which will notify you on result
     */
    public static void getServerVersion(@NonNull final GetDataListener<String> listener) {
        // A null listener makes the call a no-op, since there is nowhere to report.
        if (listener == null)
            return;

        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null) {
            listener.onGetData(null, e);
            return;
        }

        APIRequest req = new APIRequest(defaultCacheProtocol(), new APIRequestDelegate() {
            @Override
            public boolean receivedResponse(Object data, boolean async, APIRequest request, Object filepath) {
                // The version response is expected to be a string.
                listener.onGetData((String) data, null);
                return false;
            }

            @Override
            public void receivedException(APIRequestException e, APIRequest request, Object filepath) {
                // Fall back to a fixed version when the request fails
                listener.onGetData("1.4.2", null);
            }
        }, APIRequest.ResponseType.JSON);

        req.request(UrlFactory.getVersionUrl(), null, null);
    }

    /**
     * Deletes the cache folder and all of its contents
     */
    public static void clearCache() {
        // The cache folder itself is deleted, not just its contents.
        String cachePath = FileNameFactory.getInstance().getCacheFolderPath();
        File file = new File(cachePath);
        if (file.isDirectory()) {
            deleteRecursively(file);
        } else {
            logger.debug("Cache path folder is no directory");
        }

    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for unreadable folders, and the folder delete below then reports
        // the failure.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteRecursively(f);
                } else {
                    if (!f.delete()) {
                        logger.warn("Could not delete file: " + f.getPath());
                    }
                }
            }
        }
        // Runs after the children are removed, because a non-empty directory cannot be deleted.
        // Failures are logged and deletion continues, so contents may be left partly removed.
        if (!file.delete()) {
            logger.warn("Could not delete folder: " + file.getPath());
        }
    }

    /**
     * Set CacheProtocol for different cacheable data. Ignored once the SDK is initialized.
     * Types without a set protocol use the defaults of {@link #getCacheProtocol(int)}
     *
     * @param cacheableDataType 1 or more of the enumerations MOVIN_CACHEABLE_DATA_*
     * @param protocol          cache protocol
     */
    public static void setCacheProtocol(int cacheableDataType, @NonNull MovinCacheProtocol protocol) {
        // Protocols are fixed once initialization has completed.
        if (isInitialized())
            return;

        if (cacheProtocols == null) {
            cacheProtocols = new HashMap<>();
        }
        // Visits each single bit from 1 to 64, so a combined value sets every type it contains.
        // For example, 6 (MAP_DATA | TILES) stores the protocol under both 2 and 4. Bits above 64
        // are ignored.
        for (int i = 1; i < MOVIN_CACHEABLE_DATA_ALL; i = (i << 1)) {
            if ((i & cacheableDataType) != 0) {
                logger.debug("Setting cache protocol for type {} to {}", i, protocol.toString());
                cacheProtocols.put(i, protocol);
            }
        }
    }

    /**
     * Get CacheProtocol for specified cacheable data.
     *
     * @param cacheableDataType see {@link MovinSDK MOVIN_CACHEABLE_DATA_*} attributes
     * @return CacheProtocol for specified cacheable data
     */
    @NonNull
    public static MovinCacheProtocol getCacheProtocol(int cacheableDataType) {
        logger.verbose("Getting cache protocol for type {}", cacheableDataType);
        if (cacheProtocols != null) {
            // The lookup uses the exact key, and keys are only single bits. A combined value such
            // as 6 never matches here and falls through to the default.
            MovinCacheProtocol cp = cacheProtocols.get(cacheableDataType);
            if (cp != null)
                return cp;
        }

        MovinCacheProtocol defaultProtocol;
        logger.verbose("No protocol was set, using default protocol");
        switch (cacheableDataType) {
            case MOVIN_CACHEABLE_DATA_MAP_DATA:
                // 518400 seconds is 6 × 86400, which is six days, in the same units as the 24h
                // rate below.
                defaultProtocol = MovinCacheProtocol.standard().withRefreshRate(0d).withForcedRefreshRate(518400d);
                break;
            case MOVIN_CACHEABLE_DATA_POSITIONING:
                defaultProtocol = MovinCacheProtocol.standard().withRefreshRate(86400d); //24h
                break;
            case MOVIN_CACHEABLE_DATA_IMAGES:
                defaultProtocol = MovinCacheProtocol.standard().withAllowSyncing(false);
                break;
            case MOVIN_CACHEABLE_DATA_TILES: //Refresh every 24h
                defaultProtocol = MovinCacheProtocol.standard().withRefreshRate(86400d);
                break;
            case MOVIN_CACHEABLE_DATA_ROUTING:
            case MOVIN_CACHEABLE_DATA_BEACONS:
            case MOVIN_CACHEABLE_DATA_TRANSLATIONS:
                defaultProtocol = MovinCacheProtocol.standard().withRefreshRate(0d).withForcedRefreshRate(518400d);
                break;
            default:
                defaultProtocol = MovinCacheProtocol.standard();
                break;
        }
        logger.verbose("Default CacheProtocol for type {}: {}", cacheableDataType, defaultProtocol.toString());
        return defaultProtocol;
    }

    /**
     * Returns all styles.
     *
     * @return styles
     */
    @Nullable
    public static HashMap<String, MovinTileStyle> getStyles() {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null)
            throw e;

        // This test matters only when performChecks is bypassed, and it then returns null before
        // initialization.
        if(initialized)
            return styles;
        else
            return null;
    }

    /**
     * Returns the specified style
     *
     * @param name The name of the style
     * @return style
     */
    @NonNull
    public static MovinTileStyle getStyle(@NonNull String name) {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null)
            throw e;

        MovinTileStyle style = styles.get(name);
        if (style != null) {
            return style;
        } else {
            // An unknown name throws instead of returning null, which keeps the NonNull contract.
            throw new RuntimeException("Style " + name + " is invalid");
        }
    }

    /**
     * Return Internationalization (I18N) instance. Throws if the SDK is not yet initialized
     *
     * @return Internationalization (I18N) instance.
     */
    @NonNull
    public static MovinI18N getInternationalization() {
        RuntimeException e = performChecks(MOVIN_SERVICE_UNDEFINED);
        if (e != null)
            throw e;

        // Created on first use. reset clears it, so each initialization gets a fresh instance.
        if(internationalization != null)
            return internationalization;
        else
            return internationalization = new MovinI18N();
    }

    static void requestConfig(String endpoint, String filepath, final ResponseHandler<Object> handler){
        APIRequest req = new APIRequest(defaultCacheProtocol(), new APIRequestDelegate() {
            @Override
            public boolean receivedResponse(Object data, boolean async, APIRequest request, Object filepath) {
                // The handler's return value becomes the delegate's return value.
                return handler.handle(data);
            }

            @Override
            public void receivedException(APIRequestException e, APIRequest request, Object filepath) {
                // Any failed configuration request ends the whole initialization. All pending
                // callbacks get the exception, the list is emptied and the SDK is reset.
                synchronized (lock) {
                    for (MovinSDKCallback callback : callbacks) {
                        callback.initialized(false, e);
                    }
                    callbacks.clear();
                    reset();
                }
            }
        });
        req.request(endpoint, filepath, null);
    }

    // Caching is only disabled when every cacheable data type has a protocol that disallows caching
    private static MovinCacheProtocol defaultCacheProtocol() {
        boolean allowCaching = true;
        if (cacheProtocols != null) {
            allowCaching = false;
            // With protocols set for only some types, the missing ones count as allowing caching,
            // so the result stays standard.
            for (int i = 1; i < MOVIN_CACHEABLE_DATA_ALL; i = (i << 1)) {
                MovinCacheProtocol cp = cacheProtocols.get(i);
                if (cp == null || cp.allowCaching()) {
                    allowCaching = true;
                    break;
                }
            }
        }

        if (allowCaching)
            return MovinCacheProtocol.standard();
        else
            return MovinCacheProtocol.doNotCache();
    }

    /**
     * There is no range check. The default is 70.
     */
    public static void setMaxEntitiesInViewport(int numberOfEntities) { maxEntitiesInViewport = numberOfEntities; }

    public static int getMaxEntitiesInViewport() { return maxEntitiesInViewport; }

    public static RuntimeException performChecks(int type) {
        // When bypassChecks is set, even an uninitialized SDK reports no error.
        if(bypassChecks)
            return null;
        // The initialization check comes before the service check. The error is returned rather
        // than thrown, so each caller chooses how to report it.
        if (!initialized) {
            return new RuntimeException("SDK has not yet been initialized");
        }

        if (!getServiceSupported(type)) {
            return new RuntimeException("Service " + getServiceName(type) + " is not supported");
        }

        return null;
    }

    /**
     * Internal context
     *
     * @return context
     */
    public static Context getContext() {
        return context;
    }

    public static String getServiceName(int service) {
        // Only single-bit values have names. Combined values and 0 give "undefined".
        switch (service) {
            case MOVIN_SERVICE_POSITIONING:
                return "positioning";
            case MOVIN_SERVICE_ROUTING:
                return "routing";
            case MOVIN_SERVICE_MAPS:
                return "maps";
            case MOVIN_SERVICE_DATA:
                return "data";
        }

        return "undefined";
    }


    /**
     * Get version as an integer.
     *
     * @return version
     */
    @NonNull
    public static int getVersion() {
        return 2108416;
    }

    /**
     * Get version string
     * @return version string
     */
    @NonNull
    public static String getVersionString() {
        return "2.13.0";
    }

}
