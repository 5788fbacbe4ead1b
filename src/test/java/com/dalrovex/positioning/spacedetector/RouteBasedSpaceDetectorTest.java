/*
 * Checks RouteBasedSpaceDetector, which reports the space a user is in to each listener whose
 * isValidSpace accepts that space, and null to the others. Each test initializes the venue,
 * downloads beacon data and simulates beacons heard beside the meeting room. The tests cover
 * per-listener current spaces, a listener that stops itself from its callback, and clearing
 * detection after the last stop. A second test removes the navigation nodes from the served venue
 * so that initialize fails. It then checks that a later start retries once the nodes are back.
 */
package com.dalrovex.positioning.spacedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrovex.BeaconSignals;
import com.dalrovex.TestVenue;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinSpaceDetectorListener;
import com.dalrovex.sdk.MovinSDK;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteBasedSpaceDetectorTest {
    /** Beside the beacon in the meeting room. */
    static final FloorPosition MEETING_ROOM = new FloorPosition(0, new GeoLatLng(52.000144, 5.00038));

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    /** Accepts the spaces of one base type and keeps what it is told. */
    static class Listener implements MovinSpaceDetectorListener {
        final String baseType;
        /**
         * Spaces are wrapped in Optional because a LinkedBlockingQueue rejects null, and a null
         * space is how the detector tells a listener that no valid space was found.
         */
        final BlockingQueue<Optional<MovinEntity>> spaces = new LinkedBlockingQueue<>();

        Listener(String baseType) {
            this.baseType = baseType;
        }

        @Override
        public boolean isValidSpace(MovinEntity space) {
            // A space is accepted only when its sub type's base type equals the one this listener
            // was built with.
            return space.getSubType().getBaseType().equals(baseType);
        }

        @Override
        public void didDetectSpace(MovinEntity space) {
            spaces.add(Optional.ofNullable(space));
        }
    }

    @Test
    public void detectsTheRoomTheUserWalksInto() throws Exception {
        TestVenue.initialize();
        MovinMap map = MovinSDK.getMap("map-1");
        TestVenue.succeed(map::downloadBeaconData);
        RouteBasedSpaceDetector detector = new RouteBasedSpaceDetector(map, MovinSDK.getBeaconScanner(), 1.4, 5);
        // Initialize must complete before start, so that the detector has what it needs to place
        // the user in a space.
        TestVenue.succeed(detector::initialize);

        Listener rooms = new Listener("Room");
        Listener halls = new Listener("Hall");
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), MEETING_ROOM)) {
            detector.start(rooms);
            detector.start(halls);
            assertTrue(detector.started(rooms));

            // Waits up to 20 s for the first detection. get fails the test if the detector
            // reported no space to this listener.
            MovinEntity room = rooms.spaces.poll(20, TimeUnit.SECONDS).get();
            assertEquals("Meeting room", room.getName());
            // The current space is kept per listener and matches what that listener was last told.
            assertEquals(room, detector.getCurrentSpace(rooms));
            // The meeting room is no hall, so that listener hears of no space.
            assertFalse(halls.spaces.poll(20, TimeUnit.SECONDS).isPresent());

            // A listener may stop from its callback.
            Listener once = new Listener("Room") {
                @Override
                public void didDetectSpace(MovinEntity space) {
                    detector.stop(this);
                    super.didDetectSpace(space);
                }
            };
            detector.start(once);
            assertEquals(room, once.spaces.poll(20, TimeUnit.SECONDS).get());
            assertFalse(detector.started(once));

            detector.stop(rooms);
            detector.stop(halls);
            assertFalse(detector.started());
            // After the last listener leaves, no current space remains for any listener.
            assertNull(detector.getCurrentSpace(rooms));
        }
    }

    @Test
    public void withoutNavigationNodesDetectionWaitsForThem() throws Exception {
        TestVenue.initialize();
        MovinMap map = MovinSDK.getMap("map-1");
        TestVenue.succeed(map::downloadBeaconData);
        RouteBasedSpaceDetector detector = new RouteBasedSpaceDetector(map, MovinSDK.getBeaconScanner(), 1.4, 5);
        JSONObject venueMap = TestVenue.server().venue.getJSONArray("maps").getJSONObject(0);
        // The removed nodes are kept so the finally block can restore the served venue for the
        // rest of the test.
        Object nodes = venueMap.remove("navigationNodes");
        Listener rooms = new Listener("Room");
        try {
            // With no navigation nodes, initialize reports an error, so result returns a non-null
            // value.
            assertNotNull(TestVenue.result(detector::initialize));
            detector.start(rooms);
            // Waits up to about 5 s for the failed start to clear virtuallyStarted.
            for (int i = 0; i < 100 && detector.virtuallyStarted; i++)
                Thread.sleep(50);
        } finally {
            venueMap.put("navigationNodes", nodes);
        }
        // The next listener starts detection again.
        Listener halls = new Listener("Hall");
        try (BeaconSignals signals = new BeaconSignals(map.getBeacons(), MEETING_ROOM)) {
            // Starting halls retries initialization with the nodes restored, and rooms, still
            // registered from the failed start, now receives the meeting room.
            detector.start(halls);
            assertEquals("Meeting room", rooms.spaces.poll(20, TimeUnit.SECONDS).get().getName());
            detector.stop(rooms);
            detector.stop(halls);
        }
    }
}
