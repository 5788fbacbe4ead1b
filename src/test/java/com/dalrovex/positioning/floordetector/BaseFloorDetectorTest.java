/*
 * Checks how a floor detector fans detected floors out to its listeners. It also checks that the
 * detector starts its floor source once, only after the map data has loaded, and stops it only
 * when the last listener leaves. A counting subclass records each onStart and onStop call, and the
 * tests compare those counts against the listeners that were started and stopped. Starts issued
 * before the map data is ready are resolved later, so the tests either drive initialize through
 * TestVenue or poll until the asynchronous start has happened.
 */
package com.dalrovex.positioning.floordetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrovex.TestVenue;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinFloorDetectorListener;
import com.dalrovex.sdk.MovinSDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFloorDetectorTest {

    /** An app's detector: it starts and stops a floor source. */
    static class AppFloorDetector extends BaseFloorDetector {
        /**
         * Count how often the base class calls onStart and onStop, so the tests can see when the
         * floor source is actually switched on or off.
         */
        int starts, stops;

        AppFloorDetector(MovinMap map) {
            super(map);
        }

        @Override
        protected void onStart() {
            starts++;
        }

        @Override
        protected void onStop() {
            stops++;
        }
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    @Test
    public void detectedFloorsReachTheListeners() throws Exception {
        TestVenue.initialize();
        AppFloorDetector detector = new AppFloorDetector(MovinSDK.getMap("map-1"));
        List<String> heard = new ArrayList<>();
        MovinFloorDetectorListener listener = (previous, current) -> heard.add(previous + ">" + current);
        MovinFloorDetectorListener other = (previous, current) -> { };
        MovinFloorDetectorListener once = new MovinFloorDetectorListener() {
            @Override
            public void didDetectFloor(Float previous, Float current) {
                detector.stop(this);
            }
        };

        detector.start(listener);
        detector.start(other);
        detector.start(once);
        // The start happens on another thread once the map data is ready, so this polls up to 100
        // times at 50 ms, which is about 5 s.
        for (int i = 0; i < 100 && detector.starts == 0; i++)
            Thread.sleep(50);
        assertEquals("started once, after the map data loaded", 1, detector.starts);
        assertTrue(detector.started(listener));

        assertNull(detector.getCurrentFloor());
        // The repeated floor 0 adds nothing to heard, so only a change of floor reaches the
        // listeners: null>0.0, then 0.0>1.0.
        detector.detectFloor(0);
        detector.detectFloor(0);
        detector.detectFloor(1);
        assertEquals(List.of("null>0.0", "0.0>1.0"), heard);
        // The once listener stopped itself inside its first callback, and the other listeners
        // still heard every later floor.
        assertFalse("a listener may stop from its callback", detector.started(once));
        assertEquals(1f, detector.getCurrentFloor(), 0);

        // Two listeners remain after once left, so stopping listener alone keeps the source
        // running; only stopping the last one, other, calls onStop.
        detector.stop(listener);
        assertEquals(0, detector.stops);
        detector.stop(other);
        assertEquals(1, detector.stops);
        assertFalse(detector.started());
    }

    @Test
    public void aStopBeforeTheMapDataLoadedNeverStarts() throws Exception {
        TestVenue.initialize();
        AppFloorDetector detector = new AppFloorDetector(MovinSDK.getMap("map-1"));
        MovinFloorDetectorListener listener = (previous, current) -> { };
        detector.start(listener);
        detector.stop(listener);
        // The start and stop cancelled each other before initialize finished, so neither hook
        // reaches the subclass.
        TestVenue.succeed(detector::initialize);
        assertEquals(0, detector.starts);
        assertEquals(0, detector.stops);
        // A stop and a new start while the map data loads start detection once.
        AppFloorDetector restarted = new AppFloorDetector(MovinSDK.getMap("map-1"));
        restarted.start(listener);
        restarted.stop(listener);
        // The last start wins, so exactly one onStart follows once initialize succeeds.
        restarted.start(listener);
        TestVenue.succeed(restarted::initialize);
        assertEquals(1, restarted.starts);

        // Without an initialized SDK the map data can't load.
        AppFloorDetector failing = new AppFloorDetector(MovinSDK.getMap("map-1"));
        // The SDK is reset before initialize, so TestVenue.result returns the RuntimeException
        // instead of a map.
        TestVenue.reset();
        assertTrue(TestVenue.result(failing::initialize) instanceof RuntimeException);
        failing.start(listener);
        assertEquals(0, failing.starts);
        // Waits up to about 5 s for the failed start to clear virtuallyStarted, so that the next
        // start tries the load again.
        for (int i = 0; i < 100 && failing.virtuallyStarted; i++)
            Thread.sleep(50);
        // A later listener tries again.
        TestVenue.initialize();
        // The SDK is initialized again, and this second listener's start triggers a fresh load
        // that reaches onStart.
        failing.start((previous, current) -> { });
        for (int i = 0; i < 100 && failing.starts == 0; i++)
            Thread.sleep(50);
        assertEquals(1, failing.starts);
    }
}
