/*
 * Checks MovinRoutingManager with both an offline router built from downloaded map data and a
 * remote router that asks the test server. The tests check the paths, distances, instructions,
 * translation, accessibility, via points and tags of computed routes. They also check weighted
 * areas added to the served venue, the errors for unreachable points, snapping a point onto a
 * route, and parsing an instruction from JSON. offlineRouter waits until the manager has switched
 * to its OfflineRouter. remoteRouter disables routing-data caching before initialization, so the
 * manager uses RemoteRouteCalculator from the start. The passes helper shows where a route changes
 * floor, by finding path points at one longitude on both floors.
 */
package com.dalrovex.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalrovex.TestVenue;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.MutablePair;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovinRoutingManagerTest {
    /**
     * Requests every instruction feature, including the change of floor, the floors passed and the
     * destination room.
     */
    static final List<String> ALL = List.of(MovinRouteInstruction.MovinRouteInstructionFeatureToFloorChanger,
            MovinRouteInstruction.MovinRouteInstructionFeatureFloors, MovinRouteInstruction.MovinRouteInstructionFeatureToDestinationRoom);
    /** In the reception (ground floor), the office above it and the meeting room. */
    static final FloorPosition RECEPTION = new FloorPosition(0, new GeoLatLng(52.000144, 5.000204));
    static final FloorPosition OFFICE = new FloorPosition(1, new GeoLatLng(52.000144, 5.000204));
    static final FloorPosition MEETING_ROOM = new FloorPosition(0, new GeoLatLng(52.000144, 5.000379));
    /** The x of the stairs and of the elevator, as longitudes. */
    static final double STAIRS = 5.0000584, ELEVATOR = 5.0005253;

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    /** The routing manager once its offline router is ready. */
    static MovinRoutingManager offlineRouter() throws Exception {
        TestVenue.initialize();
        MovinRoutingManager manager = MovinSDK.getMap("map-1").getRouter();
        // The offline router appears only after the routing data has loaded, so this polls up to
        // 200 × 50 ms = 10 s for it.
        for (int i = 0; i < 200 && !(manager.router instanceof OfflineRouter); i++)
            Thread.sleep(50);
        assertTrue(manager.router instanceof OfflineRouter);
        return manager;
    }

    static MovinRoutingManager remoteRouter() throws Exception {
        // With routing data set to doNotCache before initialization, the manager's router is
        // already a RemoteRouteCalculator when getRouter returns.
        MovinSDK.setCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ROUTING, MovinCacheProtocol.doNotCache());
        TestVenue.initialize();
        MovinRoutingManager manager = MovinSDK.getMap("map-1").getRouter();
        assertTrue(manager.router instanceof RemoteRouteCalculator);
        return manager;
    }

    /**
     * True only when the path has a point within 1e-6 degrees of this longitude on floor 0 and
     * another on floor 1, so the route changes floor at that longitude.
     */
    static boolean passes(MovinRoute route, double lng) {
        return route.getPath().stream().anyMatch(p -> Math.abs(p.position.lng - lng) < 1e-6 && p.floor == 0)
                && route.getPath().stream().anyMatch(p -> Math.abs(p.position.lng - lng) < 1e-6 && p.floor == 1);
    }

    static List<String> texts(MovinRoute route) {
        // Translates each instruction's text into the active language at the moment of the call.
        return route.getInstructions().stream().map(i -> i.getText().getTranslated()).collect(Collectors.toList());
    }

    @Test
    public void offlineRouteAcrossFloorsWithInstructions() throws Exception {
        MovinRoutingManager manager = offlineRouter();

        // TestVenue.get waits for the listener and returns the route it receives; the tag passed
        // in must come back on the route.
        MovinRoute route = TestVenue.get(l -> manager.getRoute(RECEPTION, OFFICE, ALL, "my tag", l));
        assertEquals("my tag", route.getTag());
        assertTrue("walks up the stairs", passes(route, STAIRS));
        // The route from the reception up the stairs to the office is about 44 m long, within 1 m.
        assertEquals(44, route.getDistance(), 1);
        assertEquals(List.of("Go to the Stairs", "Take the stairs to the first floor", "Your destination, Office, is ahead"), texts(route));
        assertEquals(List.of(MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo, MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsUp,
                MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo), route.getInstructions().stream().map(MovinRouteInstruction::getIndicator).collect(Collectors.toList()));

        // The fourth argument, true, requests an accessible route, which goes down by elevator
        // instead of the stairs.
        MovinRoute down = TestVenue.get(l -> manager.getRoute(OFFICE, MEETING_ROOM, ALL, true, l));
        assertTrue("an accessible route takes the elevator", passes(down, ELEVATOR));
        assertEquals(MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorDown, down.getInstructions().get(1).getIndicator());
        assertEquals("Your destination, Meeting room, is ahead", texts(down).get(2));

        // Switching the language after the route was computed still changes its text, because
        // getTranslated translates on each call.
        MovinSDK.getInternationalization().setActiveLanguage("nl");
        assertEquals("Ga naar de Lift", texts(down).get(0));
    }

    @Test
    public void aWeightedAreaInTheStairsWeighsOnceWithThem() throws Exception {
        JSONObject venueMap = TestVenue.server().venue.getJSONArray("maps").getJSONObject(0);
        JSONArray subTypes = venueMap.getJSONObject("map").getJSONObject("properties").getJSONArray("subTypes");
        JSONArray entities = venueMap.getJSONArray("buildings").getJSONObject(0).getJSONArray("entities");
        // A small area around the stairs' node, inside the stairs.
        JSONObject area = new JSONObject("{\"type\":\"Feature\",\"id\":\"works-0\",\"properties\":{\"subType\":\"Works\",\"floor\":0},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[5.00005,52.000135],[5.00007,52.000135],[5.00007,52.000155],[5.00005,52.000155],[5.00005,52.000135]]]}}");
        // Adds the sub type Works, based on Hall, with a navigation weight factor of 1.1.
        subTypes.put(new JSONObject().put("name", "Works").put("baseType", "Hall").put("navigationWeightFactor", 1.1));
        entities.put(area);
        try {
            MovinRoutingManager manager = offlineRouter();
            MovinRoute route = TestVenue.get(l -> manager.getRoute(RECEPTION, OFFICE, ALL, l));
            // Only the stairs and the area weigh on the step into the stairs, each once.
            assertTrue("the slightly weighted stairs are still taken", passes(route, STAIRS));
        } finally {
            // Removing the last sub type and entity restores the shared venue JSON for the other
            // tests, even when the route fails.
            subTypes.remove(subTypes.length() - 1);
            entities.remove(entities.length() - 1);
        }
    }

    @Test
    public void offlineRouteThroughViaPointsOnOneFloor() throws Exception {
        MovinRoutingManager manager = offlineRouter();

        // An empty feature list gives a route without instructions, and this direct route stays on
        // floor 0.
        MovinRoute direct = TestVenue.get(l -> manager.getRoute(RECEPTION, MEETING_ROOM, List.of(), l));
        assertTrue(direct.getPath().stream().allMatch(p -> p.floor == 0));
        assertTrue(direct.getInstructions().isEmpty());
        MovinRoute via = TestVenue.get(l -> manager.getRoute(RECEPTION, MEETING_ROOM, List.of(OFFICE), List.of(), l));
        // indexOf relies on FloorPosition equality with the exact path point in the office, so a
        // positive index means the route goes through it.
        int office = via.getPath().indexOf(new FloorPosition(1, new GeoLatLng(52.00014373, 5.00020427)));
        assertTrue("passes the office", office > 0);
        assertEquals(RECEPTION.floor, via.getPath().get(0).floor, 0);
        // Going up to the office and back down makes the route more than 40 m longer than the
        // direct one.
        assertTrue(via.getDistance() > direct.getDistance() + 40);
    }

    @Test
    public void remoteRouteCarriesAccessibilityAndTag() throws Exception {
        MovinRoutingManager manager = remoteRouter();
        // Clearing the request log first means only this route's requests are searched.
        TestVenue.server().requests.clear();

        MovinRoute route = TestVenue.get(l -> manager.getRoute(RECEPTION, OFFICE, null, ALL, true, "remote tag", l));
        // The accessibility flag is sent to the server as a query parameter on the getpath
        // request.
        assertTrue(TestVenue.server().requests.stream().anyMatch(r -> r.startsWith("/wrs/navigation/getpath") && r.contains("accessibility=true")));
        assertEquals("remote tag", route.getTag());
        assertTrue("the server leaves the stairs out", passes(route, ELEVATOR));
        assertEquals(MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorUp, route.getInstructions().get(1).getIndicator());

        // The same remote manager, asked without accessibility, goes by the stairs.
        MovinRoute stairs = TestVenue.get(l -> manager.getRoute(RECEPTION, OFFICE, ALL, l));
        assertTrue(passes(stairs, STAIRS));
    }

    @Test
    public void unreachablePointsReportAnError() throws Exception {
        // Same spot as the reception but on floor 5, where the remote server reports no navigation
        // node near the point.
        FloorPosition nowhere = new FloorPosition(5, RECEPTION.position);
        MovinRoutingManager offline = offlineRouter();
        assertThrows(Exception.class, () -> TestVenue.<MovinRoute>get(l -> offline.getRoute(RECEPTION, nowhere, ALL, l)));
        // The SDK is reset between the offline and remote halves, so remoteRouter initializes a
        // fresh manager.
        TestVenue.reset();

        MovinRoutingManager remote = remoteRouter();
        Exception error = assertThrows(Exception.class, () -> TestVenue.<MovinRoute>get(l -> remote.getRoute(RECEPTION, nowhere, ALL, l)));
        assertEquals("No navigation node near a route point", error.getMessage());
        // Calling the router directly with a single point fails before any route is computed.
        assertEquals("Too few waypoints", assertThrows(Exception.class, () -> TestVenue.<MovinRoute>get(l -> remote.router.route(List.of(RECEPTION), ALL, false, null, l))).getMessage());
    }

    @Test
    public void snapToRoute() throws Exception {
        MovinRoutingManager manager = offlineRouter();
        MovinRoute route = TestVenue.get(l -> manager.getRoute(RECEPTION, MEETING_ROOM, List.of(), l));
        // Two meters beside the corridor.
        FloorPosition beside = new FloorPosition(0, new GeoLatLng(52.000108, 5.00025));
        // With a 5 m limit, the point is moved onto the path at the same longitude, and second
        // holds a non-null value.
        MutablePair<FloorPosition, Integer> snapped = route.snapToRoute(beside, 5);
        assertEquals(52.0000898, snapped.first.position.lat, 1e-6);
        assertEquals(5.00025, snapped.first.position.lng, 1e-6);
        assertNotNull(snapped.second);
        // A 1 m limit is too small for a point about 2 m away, so second is null; a point on floor
        // 1 also gets null.
        assertNull(route.snapToRoute(beside, 1).second);
        assertNull(route.snapToRoute(new FloorPosition(1, beside.position), 5).second);
    }

    @Test
    public void instructionFromJson() throws Exception {
        // The text's key and parameters are parsed along with the type, path index and indicator.
        MovinRouteInstruction instruction = new MovinRouteInstruction(new JSONObject("{\"type\":\"floors\",\"pathIndex\":3,\"indicator\":\"stairsDown\","
                + "\"text\":{\"type\":\"text\",\"key\":\"ROUTING_STAIRS_TO_%1\",\"parameters\":[{\"type\":\"text\",\"key\":\"the ground floor\"}]}}"));
        assertEquals("floors", instruction.getType());
        assertEquals(3, instruction.getPathIndex());
        assertEquals(MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsDown, instruction.getIndicator());
        assertEquals("ROUTING_STAIRS_TO_%1", instruction.getText().getKey());
        // An indicator string the enum doesn't know, here jump, becomes
        // MovinRouteInstructionIndicatorNone.
        assertEquals(MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorNone,
                new MovinRouteInstruction(new JSONObject("{\"type\":\"x\",\"pathIndex\":0,\"indicator\":\"jump\",\"text\":{\"type\":\"text\",\"key\":\"k\"}}")).getIndicator());
    }
}
