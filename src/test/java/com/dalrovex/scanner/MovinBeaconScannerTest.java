/*
 * Robolectric tests that feed the map's beacons, heard from a chosen position through
 * BeaconSignals, to the SDK's beacon scanner and proximity engine, and check ranged lists,
 * nearest-beacon changes and the rules for starting and stopping. setUp starts the test venue,
 * takes map-1 and downloads its beacon data before each test, and tearDown resets the venue after
 * it. Callbacks land in blocking queues that the test thread polls with time-outs, and each test
 * closes its signals through try-with-resources.
 */
package com.dalrovex.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dalrovex.BeaconSignals;
import com.dalrovex.TestVenue;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.sdk.MovinSDK;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovinBeaconScannerTest {
    /** On the ground floor, beside the corridor's west beacon. */
    static final FloorPosition WEST = new FloorPosition(0, new GeoLatLng(52.00009, 5.00007));
    /**
     * Same floor and latitude as WEST, 0.00044 degrees further east; the first test expects
     * beacon-2 to become nearest here.
     */
    static final FloorPosition EAST = new FloorPosition(0, new GeoLatLng(52.00009, 5.00051));

    MovinMap map;

    @Before
    public void setUp() throws Exception {
        TestVenue.initialize();
        map = MovinSDK.getMap("map-1");
        // Done before any test builds BeaconSignals from map.getBeacons().
        TestVenue.succeed(map::downloadBeaconData);
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    /** Hears the ranged beacons and the nearest one; accepts only the beacons of the map. */
    static class Listener implements MovinBeaconScannerListener {
        /**
         * Each didRangeBeacons call adds one list; the test waits on these queues with time-outs.
         */
        final BlockingQueue<List<MovinRangedBeacon>> ranged = new LinkedBlockingQueue<>();
        final BlockingQueue<MovinRangedBeacon> nearest = new LinkedBlockingQueue<>();

        @Override
        public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons) {
            ranged.add(beacons);
        }

        @Override
        public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
            // A change to no nearest beacon is dropped, so polling nearest only yields real
            // beacons.
            if (beacon != null)
                nearest.add(beacon);
        }

        @Override
        public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon) {
            // Refuses beacons not matched to a map beacon, so only beacons of a map added to the
            // scanner can become nearest.
            return beacon.getBeacon() != null;
        }

        List<MovinRangedBeacon> rangedAll(int count) throws InterruptedException {
            // Reads up to 20 scans and waits at most 2 s for each, so a test fails after about 40
            // s without a full scan.
            for (int i = 0; i < 20; i++) {
                List<MovinRangedBeacon> beacons = ranged.poll(2, TimeUnit.SECONDS);
                // Smaller scans are skipped: when 6 are wanted, a scan of 4 is dropped, and one of
                // 6 or more is returned whole.
                if (beacons != null && beacons.size() >= count)
                    return beacons;
            }
            throw new AssertionError("no scan with " + count + " beacons");
        }
    }

    @Test
    public void advertisementsBecomeRangedMapBeacons() throws Exception {
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        // Adding the map is what gives ranged beacons a map beacon; the second test skips this
        // step and gets none.
        TestVenue.succeed(l -> scanner.addMap(map, l));
        Listener listener = new Listener();
        Listener silent = new Listener();
        scanner.addSilentListener(silent);
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), WEST)) {
            scanner.start(listener);
            assertTrue(scanner.started(listener));

            // Waits for a scan that holds all six beacons heard from WEST.
            List<MovinRangedBeacon> beacons = listener.rangedAll(6);
            MovinRangedBeacon closest = beacons.get(0);
            assertEquals("beacon-1", closest.getBeacon().getId());
            assertEquals(BeaconProximity.IMMEDIATE, closest.getProximity());
            assertTrue(closest.getDistance() < 1);
            // Sorted by distance; the beacons upstairs are far.
            assertEquals(BeaconProximity.FAR, beacons.get(5).getProximity());
            assertTrue(beacons.get(5).getDistance() > beacons.get(0).getDistance());
            assertEquals("beacon-1", listener.nearest.poll(10, TimeUnit.SECONDS).getBeacon().getId());
            assertEquals("silent listeners hear the same", 6, silent.rangedAll(6).size());

            // Moving the signals to EAST should switch the nearest beacon; the wait is longer than
            // for the first change.
            signals.moveTo(EAST);
            MovinRangedBeacon next = listener.nearest.poll(15, TimeUnit.SECONDS);
            assertEquals("beacon-2", next.getBeacon().getId());

            // The silent listener does not keep the scanner running once the only started listener
            // stops.
            scanner.stop(listener);
            assertFalse(scanner.started());
        }
    }

    @Test
    public void unknownBeaconsAreRangedWithoutAMapBeacon() throws Exception {
        // No addMap here, so every ranged beacon should lack a map beacon yet keep its identifier.
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        Listener listener = new Listener();
        // A listener may stop from its callback.
        Listener once = new Listener() {
            @Override
            public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons) {
                // Stops inside the callback before recording the scan, so the scanner must cope
                // with a listener leaving during dispatch while another stays started.
                scanner.stop(this);
                super.didRangeBeacons(scanner, beacons);
            }
        };
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), WEST)) {
            scanner.start(listener);
            scanner.start(once);
            assertNotNull(once.ranged.poll(10, TimeUnit.SECONDS));
            assertFalse(scanner.started(once));
            listener.ranged.clear();
            List<MovinRangedBeacon> beacons = listener.rangedAll(6);
            assertTrue(beacons.stream().allMatch(b -> b.getBeacon() == null));
            assertNotNull(beacons.get(0).getBeaconIdentifier());
            scanner.stop(listener);
        }
    }

    @Test
    public void withBluetoothOffTheScannerHasNotStarted() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is off and BLE scanning while off is not allowed, so the adapter offers no way
        // to scan.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        LollipopBeaconScanner scanner = new LollipopBeaconScanner(adapter);
        scanner.start();
        assertFalse(scanner.getActuallyStartedState());
    }

    @Test
    public void proximityEngineAlone() throws Exception {
        MovinProximityEngine engine = MovinSDK.getProximityEngine();
        BlockingQueue<List<MovinScanResult>> results = new LinkedBlockingQueue<>();
        com.dalrovex.maps.GetDataListener<List<MovinScanResult>> listener = (data, error) -> results.add(data);
        BlockingQueue<List<MovinScanResult>> onceResults = new LinkedBlockingQueue<>();
        com.dalrovex.maps.GetDataListener<List<MovinScanResult>> once = new com.dalrovex.maps.GetDataListener<List<MovinScanResult>>() {
            @Override
            public void onGetData(List<MovinScanResult> data, Exception error) {
                engine.stop(this);
                onceResults.add(data);
            }
        };
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), WEST)) {
            engine.start(listener);
            engine.start(once);
            assertNotNull("a listener may stop from its callback", onceResults.poll(10, TimeUnit.SECONDS));
            results.clear();
            List<MovinScanResult> scan;
            // Polls until a scan holds six results; a 10 s wait with nothing gives null, which
            // ends the loop and fails the assertion below.
            do {
                scan = results.poll(10, TimeUnit.SECONDS);
            } while (scan != null && scan.size() < 6);
            assertNotNull(scan);
            // get() throws if no result has minor 1.
            MovinScanResult west = scan.stream().filter(r -> r.getBeaconIdentifier().getMinor() == 1).findFirst().get();
            assertEquals(BeaconProximity.IMMEDIATE, west.getProximity());
            // The RSSI must equal exactly what BeaconSignals gives for the first map beacon at
            // WEST.
            assertEquals(BeaconSignals.rssi(map.getBeacons().get(0), WEST), west.getRssi());
            engine.stop(listener);
        }
    }
}
