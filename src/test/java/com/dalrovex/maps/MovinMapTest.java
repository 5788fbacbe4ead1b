/*
 * Checks MovinMap built from the test venue's map-1: its floors, buildings and entities, sub
 * types, beacons and navigation nodes. Each test initialises the venue and resets it afterwards.
 * Data arrives through download methods such as downloadMapData, downloadBeaconData and
 * downloadNavigationNodes, which the tests call before reading the matching collections. Most
 * lookups are checked twice, once through the direct getter and once through its listener form via
 * TestVenue.get. They are checked per floor, because entities, beacons and nodes on floor 0 and
 * floor 1 share coordinates. The ids helper sorts the ids so that comparisons do not depend on the
 * order of results.
 */
package com.dalrovex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalrovex.TestVenue;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.sdk.MovinSDK;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovinMapTest {
    /** Inside the reception on the ground floor and the office above it. */
    static final GeoLatLng RECEPTION = new GeoLatLng(52.000135, 5.0002);

    MovinMap map;

    @Before
    public void setUp() throws Exception {
        TestVenue.initialize();
        map = MovinSDK.getMap("map-1");
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    static List<String> ids(List<? extends MovinDataObject> objects) {
        // Sorting makes results from spatial lookups comparable to fixed lists whatever order they
        // come back in.
        return objects.stream().map(MovinDataObject::getId).sorted().collect(Collectors.toList());
    }

    @Test
    public void floors() {
        assertEquals(0, map.getLowestFloorNumber(), 0);
        assertEquals(1, map.getHighestFloorNumber(), 0);
        // The floors are listed from lowest to highest, matching the numbers 0 and 1 above.
        assertEquals(List.of("Ground floor", "First floor"), map.getFloors().stream().map(MovinFloor::getName).collect(Collectors.toList()));
        assertEquals("the first floor", map.getFloor(1).getArticledName());
        // A floor outside the map's range gives null.
        assertNull(map.getFloor(2));
    }

    @Test
    public void buildingsAndEntities() throws Exception {
        TestVenue.succeed(map::downloadMapData);

        List<MovinEntity> entities = TestVenue.get(map::getEntities);
        MovinBuilding building = map.getBuildings().get(0);
        assertEquals("Main building", building.getName());
        assertSame(map, building.getMap());
        assertEquals(13, entities.size());
        assertEquals(ids(map.getEntities()), ids(entities));

        MovinEntity reception = entities.stream().filter(e -> e.getId().equals("room-a")).findFirst().get();
        // An entity keeps a reference to the building that holds it, and the building refers back
        // to the map.
        assertSame(building, reception.getBuilding());
        assertEquals("Room", reception.getSubType().getBaseType());
        assertEquals(0, reception.getFloor(), 0);
        assertTrue(reception.getGeometry().contains(RECEPTION));

        // On floor 0 the point lies in both the reception room and its label. On floor 1 it lies
        // only in room-c above it.
        assertEquals(List.of("label-reception", "room-a"), ids(map.getEntitiesInShape(RECEPTION, 0)));
        assertEquals(List.of("room-c"), ids(TestVenue.<List<MovinEntity>>get(l -> map.getEntitiesInShape(RECEPTION, 1, l))));
        assertEquals(List.of("building-1"), ids(map.getBuildingsInShape(RECEPTION)));
        // A point about 0.1 degrees away hits no building, so the result is empty rather than
        // null.
        assertTrue(TestVenue.<List<MovinBuilding>>get(l -> map.getBuildingsInShape(new GeoLatLng(52.1, 5.1), l)).isEmpty());
    }

    @Test
    public void subTypesCarryWeightsAndPoiImages() throws Exception {
        // The subtype's raw JSON properties stay readable, here a navigation weight of 15.
        assertEquals(15, map.getSubTypes().get("Elevator").getProperties().getDouble("startNavigationWeight"), 0);
        MovinEntitySubType coffee = map.getSubTypes().get("Coffee");
        assertEquals(0.5, coffee.getPoiAnchor().getX(), 0);
        assertEquals(32, coffee.getPoiSize().getY(), 0);
        // The POI image is fetched from the server; the test image is 32 pixels wide.
        assertEquals(32, TestVenue.<android.graphics.Bitmap>get(coffee::getPoiImage).getWidth());
        MovinEntitySubType printer = map.getSubTypes().get("Printer");
        assertTrue(printer.hasScaledPois());
        // The entry at index 1 of the scaled POI URLs has scale 2 and loads its own image.
        assertEquals(2, printer.getScaledPoiUrls().get(1).getScale(), 0);
        assertNotNull(TestVenue.get(printer.getScaledPoiUrls().get(1)::getImage));

        TestVenue.succeed(map::downloadMapData);
        // An entity whose sub type the map doesn't know still has one.
        MovinEntity entity = new MovinEntity(map.getBuildings().get(0), new org.json.JSONObject("{\"properties\":{\"subType\":\"Unknown\"}}"));
        assertEquals("Undefined", entity.getSubType().getBaseType());
        // A map without sub types still builds.
        org.json.JSONObject bare = new org.json.JSONObject(TestVenue.server().venue.getJSONArray("maps").getJSONObject(0).getJSONObject("map").toString());
        bare.getJSONObject("properties").remove("subTypes");
        assertTrue(new MovinMap(bare).getSubTypes().isEmpty());
    }

    @Test
    public void beacons() throws Exception {
        TestVenue.succeed(map::downloadBeaconData);

        // The map holds six beacons, and all six fall in the first group.
        assertEquals(6, map.getBeacons().size());
        List<MovinBeaconGroup> groups = TestVenue.get(map::getBeaconGroups);
        assertEquals(6, groups.get(0).getBeacons().size());
        MovinBeacon beacon = groups.get(0).getBeacons().get(0);
        assertSame(groups.get(0), beacon.getGroup());
        // The first beacon of the group has minor 1 and code B001.
        assertEquals(1, beacon.getIdentifier().getMinor());
        assertEquals("B001", beacon.getBeaconCode());

        GeoLatLng corridorWest = new GeoLatLng(52.00009, 5.00006);
        // The same coordinates give beacon-1 on floor 0 and beacon-4 on floor 1, so the nearest
        // search stays on the requested floor.
        assertEquals("beacon-1", map.getNearestBeacon(new FloorPosition(0, corridorWest)).getId());
        assertEquals("beacon-4", TestVenue.<MovinBeacon>get(l -> map.getNearestBeacon(new FloorPosition(1, corridorWest), l)).getId());
        // The whole map geometry holds beacons 1 to 3 on floor 0 and beacons 4 to 6 on floor 1.
        assertEquals(List.of("beacon-1", "beacon-2", "beacon-3"), ids(map.getBeaconsInShape(map.getGeometry(), 0)));
        assertEquals(List.of("beacon-4", "beacon-5", "beacon-6"), ids(TestVenue.<List<MovinBeacon>>get(l -> map.getBeaconsInShape(map.getGeometry(), 1, l))));
    }

    @Test
    public void navigationNodesAreLinked() throws Exception {
        TestVenue.succeed(map::downloadNavigationNodes);

        List<MovinNavigationNode> nodes = TestVenue.get(map::getNavigationNodes);
        assertEquals(22, nodes.size());
        for (MovinNavigationNode node : nodes)
            assertTrue(node + " has neighbours", node.getNeighbors().size() > 0);
        MovinNavigationNode stairs = map.getNearestNavigationNode(new FloorPosition(0, new GeoLatLng(52.000145, 5.00006)));
        assertEquals("f0-stairs", stairs.getId());
        // The stairs node links to a corridor node on its own floor and to the stairs on floor 1.
        assertEquals(List.of("f0-c4", "f1-stairs"), ids(stairs.getNeighbors()));
        assertEquals("f1-room-c", TestVenue.<MovinNavigationNode>get(l -> map.getNearestNavigationNode(new FloorPosition(1, RECEPTION), l)).getId());
        // The entity geometry used below needs map data, which this test has not loaded yet.
        TestVenue.succeed(map::downloadMapData);
        GeoShape reception = map.getEntitiesInShape(RECEPTION, 0).stream().filter(e -> e.getId().equals("room-a")).findFirst().get().getGeometry();
        // The reception's shape holds one node per floor, f0-room-a below and f1-room-c above.
        assertEquals(List.of("f0-room-a"), ids(map.getNavigationNodesInShape(reception, 0)));
        assertEquals(List.of("f1-room-c"), ids(TestVenue.<List<MovinNavigationNode>>get(l -> map.getNavigationNodesInShape(reception, 1, l))));
    }
}
