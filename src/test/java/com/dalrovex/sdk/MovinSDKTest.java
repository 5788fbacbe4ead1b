/*
 * Robolectric tests of MovinSDK start-up against the test venue's replacement server. They cover
 * loading maps, styles and services, calls made before start-up, repeated and conflicting
 * start-ups, server errors, per-type cache protocols, start-up from the cache, and reset. Most
 * tests start the SDK through TestVenue.initialize or the initialize helper and then read its
 * state back. tearDown resets the venue after each test, and callsBeforeStartUpFail and
 * cacheProtocolsPerType rely on starting with the SDK not yet initialized.
 */
package com.dalrovex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalrovex.TestVenue;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.FileNameFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MovinSDKTest {

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    /**
     * Returns the error that TestVenue.result gathers from the start-up listener, or null on
     * success. The return waits until the start-up lock is free, so the helper does not hand back
     * a result while another thread holds that lock.
     */
    private static Exception initialize(String customer, String apikey) throws Exception {
        Exception error = TestVenue.result(listener -> MovinSDK.initialize(customer, apikey, RuntimeEnvironment.getApplication(), listener::onResult));
        synchronized (TestVenue.startUpLock()) {
            return error;
        }
    }

    @Test
    public void initializeLoadsServicesStylesAndMaps() throws Exception {
        TestVenue.initialize();

        assertTrue(MovinSDK.isInitialized());
        List<MovinMap> maps = MovinSDK.getMaps();
        assertEquals(1, maps.size());
        MovinMap map = MovinSDK.getMap("map-1");
        assertEquals("Demo venue", map.getName());
        assertEquals(2, map.getFloors().size());
        assertEquals("First floor", map.getFloor(1).getName());
        assertNull(MovinSDK.getMap("no-such-map"));
        assertTrue(MovinSDK.getStyles().containsKey("Default"));
        assertEquals("Default", MovinSDK.getStyle("Default").getName());
        // An unknown map gives null, but an unknown style throws.
        assertThrows(RuntimeException.class, () -> MovinSDK.getStyle("No such style"));
        assertTrue(MovinSDK.getServiceSupported(MovinSDK.MOVIN_SERVICE_POSITIONING | MovinSDK.MOVIN_SERVICE_ROUTING | MovinSDK.MOVIN_SERVICE_MAPS | MovinSDK.MOVIN_SERVICE_DATA));
        assertEquals("2.13.0", TestVenue.<String>get(MovinSDK::getServerVersion));
    }

    @Test
    public void callsBeforeStartUpFail() throws Exception {
        // Only this call's message is checked; the rest need only throw RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, MovinSDK::getMaps);
        assertEquals("SDK has not yet been initialized", e.getMessage());
        assertThrows(RuntimeException.class, () -> MovinSDK.getMap("map-1"));
        assertThrows(RuntimeException.class, MovinSDK::getStyles);
        assertThrows(RuntimeException.class, () -> TestVenue.get(MovinSDK::getServerVersion));
        // Before start-up MAPS is reported unsupported, yet MOVIN_SERVICE_UNDEFINED reports true.
        assertFalse(MovinSDK.getServiceSupported(MovinSDK.MOVIN_SERVICE_MAPS));
        assertTrue(MovinSDK.getServiceSupported(MovinSDK.MOVIN_SERVICE_UNDEFINED));
    }

    @Test
    public void repeatedAndConflictingStartUps() throws Exception {
        String customer = TestVenue.server().getCustomer(), apikey = TestVenue.server().getApiKey();
        // A one-element array lets the lambda record the conflicting start-up's error.
        Exception[] conflict = new Exception[1];
        // Both calls are made inside one TestVenue.result callback; first holds only the outcome
        // of the first call.
        Exception first = TestVenue.result(listener -> {
            MovinSDK.initialize(customer, apikey, RuntimeEnvironment.getApplication(), listener::onResult);
            // Other credentials while the first start-up runs fail at once.
            MovinSDK.initialize(customer, "other-key", RuntimeEnvironment.getApplication(), (success, error) -> conflict[0] = error);
        });
        assertNull(first);
        assertTrue(conflict[0].getMessage().startsWith("The SDK is already initializing with other credentials"));

        boolean[] answered = new boolean[1];
        // When the SDK is already initialized with the same credentials, a repeat must call back
        // before initialize returns, because answered[0] is read with no wait.
        MovinSDK.initialize(customer, apikey, RuntimeEnvironment.getApplication(), (success, error) -> answered[0] = success);
        assertTrue("a repeat answers at once", answered[0]);
    }

    @Test
    public void serverErrorsFailAndResetTheSdk() throws Exception {
        // A wrong key fails with the server's message and leaves no customer, and neither the
        // initialized nor the initializing state, behind.
        Exception error = initialize(TestVenue.server().getCustomer(), "wrong-key");
        assertEquals("Invalid api key", error.getMessage());
        assertFalse(MovinSDK.isInitialized());
        assertFalse(MovinSDK.isInitializing());
        assertNull(MovinSDK.getCustomer());

        ReplacementServer server = TestVenue.server();
        JSONArray maps = server.venue.getJSONArray("maps");
        // The venue's maps are emptied for this start-up only and put back in finally, leaving the
        // server as it was found.
        server.venue.put("maps", new JSONArray());
        try {
            // Caching is off for all types so start-up works from the server's empty list.
            MovinSDK.setCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ALL, MovinCacheProtocol.doNotCache());
            assertEquals("No maps available", initialize(server.getCustomer(), server.getApiKey()).getMessage());
            assertFalse(MovinSDK.isInitialized());
        } finally {
            server.venue.put("maps", maps);
        }
    }

    @Test
    public void cacheProtocolsPerType() {
        MovinCacheProtocol mapData = MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_MAP_DATA);
        // Defaults differ per type: a forced refresh rate for map data, a refresh rate for tiles,
        // and syncing off for images.
        assertEquals(518400d, mapData.getForcedRefreshRate(), 0);
        assertEquals(86400d, MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_TILES).getRefreshRate(), 0);
        assertFalse(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_IMAGES).allowSyncing());

        MovinCacheProtocol noCache = MovinCacheProtocol.doNotCache();
        // Or-ing types sets the same protocol on each of them.
        MovinSDK.setCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_MAP_DATA | MovinSDK.MOVIN_CACHEABLE_DATA_TILES, noCache);
        assertEquals(noCache, MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_MAP_DATA));
        assertEquals(noCache, MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_TILES));
        // A combined type is never a key of its own.
        assertEquals(0d, MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_MAP_DATA | MovinSDK.MOVIN_CACHEABLE_DATA_TILES).getRefreshRate(), 0);
        // Routing was outside the mask, so it keeps a protocol that allows caching.
        assertTrue(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ROUTING).allowCaching());
    }

    @Test
    public void secondStartUpIsServedFromTheCache() throws Exception {
        // Syncing is off but caching stays on, for all types, before the first start-up.
        MovinSDK.setCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ALL, MovinCacheProtocol.standard().withAllowSyncing(false));
        TestVenue.initialize();
        // Protocols are fixed once the SDK is initialized.
        MovinSDK.setCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ALL, MovinCacheProtocol.doNotCache());
        assertTrue(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_MAP_DATA).allowCaching());
        // The path is read before resetSdk, for the checks at the end.
        File cacheFolder = new File(FileNameFactory.getInstance().getCacheFolderPath());
        TestVenue.resetSdk();

        // Counts the requests made so far; only the ones after this point are searched for a maps
        // download.
        int requests = TestVenue.server().requests.size();
        TestVenue.initialize();
        assertEquals("maps served from the cache", 1, MovinSDK.getMaps().size());
        // A copy is sliced so the check reads a fixed list rather than the server's live one.
        List<String> later = new ArrayList<>(TestVenue.server().requests);
        assertTrue(later.subList(requests, later.size()).stream().noneMatch(r -> r.startsWith("/data/maps/getmaps")));

        assertTrue(cacheFolder.isDirectory());
        // clearCache removes the cache folder itself, not only its files.
        MovinSDK.clearCache();
        assertFalse(cacheFolder.exists());
    }

    @Test
    public void resetReturnsToUninitialized() throws Exception {
        TestVenue.initialize();
        TestVenue.resetSdk();
        assertFalse(MovinSDK.isInitialized());
        assertNull(MovinSDK.getCustomer());
        assertNull(MovinSDK.getApikey());
        assertThrows(RuntimeException.class, MovinSDK::getMaps);
        // The proximity engine is still handed out after reset, unlike the maps.
        assertNotNull(MovinSDK.getProximityEngine());
    }
}
