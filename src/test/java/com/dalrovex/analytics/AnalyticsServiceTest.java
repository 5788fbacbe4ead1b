/*
 * Drives the analytics service through the SDK against the replacement server and checks what
 * arrives there. The cases are positions from the positioning engine on the device's asset, a
 * stored asset id reused or replaced across SDK resets, and shuffled-id and battery uploads after
 * beacons are heard. Tests change the service's static intervals, and tearDown puts them back and
 * resets the SDK, so each test starts from the same state.
 */
package com.dalrovex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrovex.BeaconSignals;
import com.dalrovex.TestVenue;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.sdk.MovinSDK;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import replacementserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
    /**
     * A point on floor 1, used both as the reported position and as where the simulated user
     * stands.
     */
    static final FloorPosition KITCHEN = new FloorPosition(1, new GeoLatLng(52.00004, 5.00038));

    @After
    public void tearDown() throws Exception {
        AnalyticsService.ADD_POSITION_INTERVAL = 10 * 1000;
        AnalyticsService.FLUSH_UPDATES_INTERVAL = 6;
        TestVenue.reset();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), then asserts once more, so a condition that
     * is never met fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void positionsOfTheEngineAreUploadedToTheAsset() throws Exception {
        // Zero and one let both positions reported below reach the server within waitFor's limit.
        AnalyticsService.ADD_POSITION_INTERVAL = 0;
        AnalyticsService.FLUSH_UPDATES_INTERVAL = 1;
        TestVenue.initialize();
        // The id the service answers with keys the server's assets map, so asset is the server's
        // live record of this device.
        String assetId = TestVenue.get(AnalyticsService.getInstance()::getAnalyticsId);
        ReplacementServer server = TestVenue.server();
        JSONObject asset = server.assets.get(assetId);
        assertEquals("Android", asset.getJSONObject("device").getString("type"));

        MovinPositioningEngine engine = MovinSDK.getMap("map-1").getPositioningEngine();
        engine.callUpdatePositionEventListeners(KITCHEN);
        engine.callUpdatePositionEventListeners(KITCHEN);
        // The count is read from the server's live JSON on each poll.
        waitFor(() -> asset.optJSONArray("positions").length() == 2);
        JSONObject uploaded = asset.getJSONArray("positions").getJSONObject(1);
        assertEquals(1, uploaded.getDouble("floor"), 0);
        assertTrue(uploaded.has("timestamp"));
        // The test also waits until the service has no pending updates left.
        waitFor(() -> AnalyticsService.getInstance().getPendingUpdates() == 0);
    }

    @Test
    public void aStoredAssetIdIsVerifiedOrReplaced() throws Exception {
        TestVenue.initialize();
        String first = TestVenue.get(AnalyticsService.getInstance()::getAnalyticsId);
        TestVenue.resetSdk();

        // Clearing the log leaves only this initialization's requests for the asset-lookup
        // assertion below.
        TestVenue.server().requests.clear();
        TestVenue.initialize();
        assertEquals(first, TestVenue.get(AnalyticsService.getInstance()::getAnalyticsId));
        assertTrue(TestVenue.server().requests.stream().anyMatch(r -> r.startsWith("/was/asset/get?assetid=" + first)));
        TestVenue.resetSdk();

        // The server no longer knows the stored id, so a new asset is made.
        TestVenue.server().assets.remove(first);
        TestVenue.initialize();
        String second = TestVenue.get(AnalyticsService.getInstance()::getAnalyticsId);
        assertNotEquals(first, second);
        assertTrue(TestVenue.server().assets.containsKey(second));
    }

    @Test
    public void batteryLevelsAndShuffledIdsAreUploaded() throws Exception {
        TestVenue.initialize();
        MovinMap map = MovinSDK.getMap("map-1");
        TestVenue.succeed(map::downloadBeaconData);
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        TestVenue.succeed(l -> scanner.addMap(map, l));
        // Must be set before the scanner stops, since the shuffled-id upload checked further down
        // depends on Wi-Fi being active.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        CountDownLatch heardAll = new CountDownLatch(1);
        MovinBeaconScannerListener listener = new MovinBeaconScannerListener() {
            @Override
            public void didRangeBeacons(MovinBeaconScanner s, List<MovinRangedBeacon> beacons) {
                // Six is the number of beacons on the venue map, so the latch opens on the first
                // round that ranges all of them.
                if (beacons.size() == 6)
                    heardAll.countDown();
            }

            @Override
            public void didChangeNearestBeacon(MovinBeaconScanner s, MovinRangedBeacon beacon) {
            }

            @Override
            public boolean isValidNearestBeacon(MovinBeaconScanner s, MovinRangedBeacon beacon) {
                return true;
            }
        };
        // The signals put the user at KITCHEN and stop when the try block ends, after the scanner
        // has stopped.
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), KITCHEN)) {
            scanner.start(listener);
            assertTrue(heardAll.await(20, TimeUnit.SECONDS));
            // Stopping over Wi-Fi uploads the shuffled beacon seen.
            scanner.stop(listener);
        }
        ReplacementServer server = TestVenue.server();
        waitFor(() -> server.shuffledIdUploads.size() == 1);
        JSONObject shuffled = server.shuffledIdUploads.get(0).getJSONArray("beacons").getJSONObject(0);
        // Exactly one upload arrives, and its first beacon has original minor 6.
        assertEquals(6, shuffled.getInt("origMinor"));

        // A reset hands the collected battery levels in.
        int uploads = server.batteryUploads.size();
        // Expects exactly one more battery upload than were counted before the reset.
        TestVenue.resetSdk();
        waitFor(() -> server.batteryUploads.size() == uploads + 1);
        JSONArray levels = server.batteryUploads.get(uploads).getJSONArray("beacons");
        assertEquals(6, levels.length());
        // Each level must equal 80 plus the beacon's minor, which is the value BeaconSignals
        // advertises, so minor 3 reports 83.
        for (int i = 0; i < levels.length(); i++)
            assertEquals(80 + levels.getJSONObject(i).getInt("minor"), levels.getJSONObject(i).getInt("batteryLevel"));
    }
}
