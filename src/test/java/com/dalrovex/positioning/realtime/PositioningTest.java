/*
 * Checks the positioning pipeline of one test venue, with the map initialized and its beacon data
 * downloaded before each test. The offline database is checked for its floors, its coordinate grid
 * and its per-beacon RSSI surfaces. The offline ProbabilityMerger and the server-backed
 * RFPositioner each run against simulated beacon signals and must report a position near the
 * simulated user. The full engine is checked both with and without beacons. A hand-driven
 * positioner then feeds known readings through FloorSmoother and PositionSmoother to check their
 * voting and filtering. A shared Listener queues each callback, so tests can wait on positions
 * that arrive from other threads.
 */
package com.dalrovex.positioning.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalrovex.BeaconSignals;
import com.dalrovex.TestVenue;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.positioning.realtime.offline.ProbabilityMerger;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.positioning.realtime.offline.database.SurfaceMetaData;
import com.dalrovex.positioning.realtime.offline.database.SurfaceType;
import com.dalrovex.positioning.realtime.online.RFPositioner;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    /** In the reception, and in the office above it. */
    static final FloorPosition RECEPTION = new FloorPosition(0, new GeoLatLng(52.000144, 5.000204));
    /**
     * Same latitude and longitude as RECEPTION, differing only in floor, so a positioner can only
     * tell them apart by floor.
     */
    static final FloorPosition OFFICE = new FloorPosition(1, new GeoLatLng(52.000144, 5.000204));

    MovinMap map;

    @Before
    public void setUp() throws Exception {
        TestVenue.initialize();
        map = MovinSDK.getMap("map-1");
        // Beacon data must be downloaded first, because the database, the scanner and the
        // positioners all read map.getBeacons().
        TestVenue.succeed(map::downloadBeaconData);
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    /** Collects what a positioner reports. */
    static class Listener implements MovinPositioningListener {
        /**
         * Callbacks arrive on positioning threads, so thread-safe queues collect them and the
         * volatile counter makes unknown visible to the polling test thread.
         */
        final BlockingQueue<FloorPosition> positions = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> initialized = new LinkedBlockingQueue<>();
        volatile int unknown;

        @Override
        public void updatedPosition(FloorPosition position) {
            positions.add(position);
        }

        @Override
        public void unknownLocation() {
            unknown++;
        }

        @Override
        public void initializedPositioningEngine(boolean success, Exception error) {
            initialized.add(success);
        }

        /** Waits for a position on the floor within the distance of where the user is. */
        FloorPosition near(FloorPosition user, double meters) throws InterruptedException {
            FloorPosition last = null;
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                FloorPosition position = positions.poll(1, TimeUnit.SECONDS);
                if (position == null)
                    continue;
                last = position;
                if (position.floor == user.floor && position.position.distanceToPoint(user.position) < meters)
                    return position;
            }
            throw new AssertionError("no position near " + user + ", last " + last);
        }
    }

    /**
     * Builds a PositioningDatabase for the test map and waits for its initialize callback to
     * succeed before returning it.
     */
    PositioningDatabase database() throws Exception {
        PositioningDatabase database = new PositioningDatabase(map);
        TestVenue.succeed(database::initialize);
        return database;
    }

    @Test
    public void positioningDatabaseHoldsTheBeaconSurfaces() throws Exception {
        PositioningDatabase database = database();
        assertEquals(2, database.getFloors().size());
        assertTrue(database.isBeaconKnown(map.getBeacons().get(0).getIdentifier()));
        // The database covers the venue bounding box, which is about 60 m wide.
        assertEquals(60, database.getWidth(), 1);
        // x and y are meters east and south of the top-left corner.
        GeoLatLng corner = database.getCoordinate(0, 0);
        assertEquals(map.getGeometry().getBoundingBox().getTopLat(), corner.lat, 1e-9);
        assertEquals(map.getGeometry().getBoundingBox().getLeftLng(), corner.lng, 1e-9);
        // Ten grid steps in x should lie about 10 m from the corner.
        assertEquals(10, corner.distanceToPoint(database.getCoordinate(10, 0)), 0.1);

        SurfaceMetaData surface = database.getSurface(map.getBeacons().get(0).getIdentifier(), SurfaceType.Rssi, 0);
        // The RSSI image loads asynchronously, so this polls up to about 5 s for it.
        for (int i = 0; i < 100 && surface.getImageSurface() == null; i++)
            Thread.sleep(50);
        // Beacon 1 stands 14 m east and 20 m south of the corner; it is loudest there.
        assertEquals(-59, surface.getImageSurface().valueAt(14, 20), 1);
        // Ten meters further east of the beacon, the value drops from about -59 to about -81.
        assertEquals(-81, surface.getImageSurface().valueAt(24, 20), 1);
        // A second initialization answers at once.
        TestVenue.succeed(database::initialize);

        // A local manifest of the current version that can't be read fails, every time it is tried.
        Path manifest = Paths.get(FileNameFactory.getInstance().getPositioningDatabaseManifestFilePath(map));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(manifest)));
        json.remove("floors");
        Files.write(manifest, json.toString().getBytes());
        PositioningDatabase unreadable = new PositioningDatabase(map);
        assertTrue(TestVenue.result(unreadable::initialize) instanceof JSONException);
        assertTrue(TestVenue.result(unreadable::initialize) instanceof JSONException);
    }

    @Test
    public void offlinePositionFromTheBeaconSurfaces() throws Exception {
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        // The scanner must know the map before the merger can match scanned beacons to it.
        TestVenue.succeed(l -> scanner.addMap(map, l));
        ProbabilityMerger merger = new ProbabilityMerger(map, scanner, database());
        Listener listener = new Listener();
        merger.addPositioningListener(listener);
        // BeaconSignals simulates the map's beacons as heard from RECEPTION; try-with-resources
        // closes it, and the finally block stops the merger even when near fails.
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), RECEPTION)) {
            merger.start();
            listener.near(RECEPTION, 4);
            // Only the floor changes here, so the merger must follow the signals to floor 1 within
            // 4 m.
            signals.moveTo(OFFICE);
            listener.near(OFFICE, 4);
        } finally {
            merger.stop();
        }
    }

    @Test
    public void onlinePositionFromTheServer() throws Exception {
        MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
        TestVenue.succeed(l -> scanner.addMap(map, l));
        // RFPositioner obtains its positions from the test server rather than from the local
        // database, and must report a point within 3 m of the simulated user.
        RFPositioner positioner = new RFPositioner(map, scanner);
        Listener listener = new Listener();
        positioner.addPositioningListener(listener);
        FloorPosition kitchen = new FloorPosition(1, new GeoLatLng(52.00004, 5.00038));
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), kitchen)) {
            positioner.start();
            listener.near(kitchen, 3);
        } finally {
            positioner.stop();
        }
    }

    @Test
    public void engineReportsPositionsThroughTheSmoothers() throws Exception {
        MovinPositioningEngine engine = map.getPositioningEngine();
        Listener listener = new Listener();
        engine.addPositioningListener(listener);
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), OFFICE)) {
            engine.start();
            // Waits up to 30 s for the initialization callback to report success before expecting
            // any position.
            assertEquals(Boolean.TRUE, listener.initialized.poll(30, TimeUnit.SECONDS));
            assertTrue(engine.isInitialized());
            listener.near(OFFICE, 5);
        } finally {
            engine.stop();
        }
    }

    @Test
    public void engineReportsAnUnknownLocationWithoutBeacons() throws Exception {
        MovinPositioningEngine engine = map.getPositioningEngine();
        Listener listener = new Listener();
        engine.addPositioningListener(listener);
        // No BeaconSignals is open, so the engine hears no beacons; the loop waits up to 300 × 100
        // ms = 30 s for an unknownLocation callback.
        engine.start();
        try {
            for (int i = 0; i < 300 && listener.unknown == 0; i++)
                Thread.sleep(100);
            assertTrue(listener.unknown > 0);
        } finally {
            engine.stop();
        }
    }

    @Test
    public void smoothersSettleFloorsAndPositions() {
        // An empty positioner whose only use is to let the test push events by hand through its
        // call methods.
        MovinPositioner source = new MovinPositioner() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        };
        // Events flow from source through FloorSmoother to PositionSmoother and then to the
        // listener.
        PositionSmoother smoother = new PositionSmoother(new FloorSmoother(source), null);
        Listener listener = new Listener();
        smoother.addPositioningListener(listener);

        source.callUpdatePositionEventListeners(new FloorPosition(0, new GeoLatLng(52.0, 5.0)));
        source.callUpdatePositionEventListeners(new FloorPosition(0, new GeoLatLng(52.001, 5.0)));
        // The first smoothed position is discarded; the second must lie between the two reported
        // latitudes.
        listener.positions.poll();
        FloorPosition smoothed = listener.positions.poll();
        assertTrue("between the two", smoothed.position.lat > 52.0 && smoothed.position.lat < 52.001);

        // One reading of another floor is outvoted; the position stays on floor 0.
        source.callUpdatePositionEventListeners(new FloorPosition(1, new GeoLatLng(52.001, 5.0)));
        assertEquals(0, listener.positions.poll().floor, 0);
        // After the floor readings 0, 0, 1, 1, 1, the fifth output is the first one on floor 1.
        // The fourth output is discarded by the poll below.
        source.callUpdatePositionEventListeners(new FloorPosition(1, new GeoLatLng(52.001, 5.0)));
        source.callUpdatePositionEventListeners(new FloorPosition(1, new GeoLatLng(52.001, 5.0)));
        listener.positions.poll();
        FloorPosition upstairs = listener.positions.poll();
        assertEquals(1, upstairs.floor, 0);
        // A new floor starts the filter anew at the reported position.
        assertEquals(52.001, upstairs.position.lat, 1e-9);

        // Unknown-location and initialization events pass through both smoothers unchanged.
        source.callUnknownLocationEventListeners();
        source.callInitializedEventListeners(true, null);
        assertEquals(1, listener.unknown);
        assertNotNull(listener.initialized.poll());
        // A tie goes to the value met last when walking from the start.
        assertEquals(0f, FloorSmoother.findMostFrequentValue(new float[]{0, 1, Float.NaN, 1, 0}, 0), 0);
        assertEquals(1f, FloorSmoother.findMostFrequentValue(new float[]{0, 1, Float.NaN, 1, 0}, 2), 0);
    }
}
