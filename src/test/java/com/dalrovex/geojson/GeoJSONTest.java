/*
 * Parses GeoJSON geometry objects with GeoJSON.parseGeometry and checks the shapes that come back.
 * It covers containment with and without holes, intersection, bounding boxes, distances in metres,
 * point equality and null on malformed input. square builds test polygons from one corner.
 */
package com.dalrovex.geojson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoJSONTest {
    static GeoShape parse(String json) throws Exception {
        return GeoJSON.parseGeometry(new JSONObject(json));
    }

    /** A square polygon of side 0.001 degrees with its south-west corner at (lat, lng). */
    static GeoShape square(double lat, double lng) throws Exception {
        // The north and east edges lie 0.001 degrees from the given corner, so square(52.0, 5.0)
        // spans latitudes 52.0 to 52.001.
        double n = lat + 0.001, e = lng + 0.001;
        // GeoJSON lists longitude before latitude, and the ring ends on its first corner to close
        // it.
        return parse("{\"type\":\"Polygon\",\"coordinates\":[[[" + lng + "," + lat + "],[" + e + "," + lat + "],["
                + e + "," + n + "],[" + lng + "," + n + "],[" + lng + "," + lat + "]]]}");
    }

    @Test
    public void polygonContainsAndIntersects() throws Exception {
        GeoShape room = square(52.0, 5.0);
        assertTrue(room instanceof GeoPolygon);
        // The centre at 52.0005 lies inside, while 52.0015 is north of the 52.001 edge.
        assertTrue(room.contains(new GeoLatLng(52.0005, 5.0005)));
        assertFalse(room.contains(new GeoLatLng(52.0015, 5.0005)));
        // The second square's corner sits at the first one's centre, so they overlap by a quarter;
        // the square at 52.01 lies well outside.
        assertTrue(room.intersects(square(52.0005, 5.0005)));
        assertFalse(room.intersects(square(52.01, 5.01)));
        // A shape wholly inside the other crosses no edge and still intersects.
        GeoShape inner = parse("{\"type\":\"Polygon\",\"coordinates\":[[[5.0004,52.0004],[5.0006,52.0004],[5.0006,52.0006],[5.0004,52.0004]]]}");
        assertTrue(room.intersects(inner));
        assertTrue(room.containsShape(inner));
        assertFalse(inner.containsShape(room));
    }

    @Test
    public void polygonHoleIsOutside() throws Exception {
        // The second ring cuts a hole from 52.0008 to 52.0012 out of a square that spans 52.0 to
        // 52.002.
        GeoShape withHole = parse("{\"type\":\"Polygon\",\"coordinates\":["
                + "[[5.0,52.0],[5.002,52.0],[5.002,52.002],[5.0,52.002],[5.0,52.0]],"
                + "[[5.0008,52.0008],[5.0012,52.0008],[5.0012,52.0012],[5.0008,52.0012],[5.0008,52.0008]]]}");
        assertTrue(withHole.contains(new GeoLatLng(52.0002, 5.0002)));
        // 52.001 lies in the middle of the hole, so it counts as outside even though it is within
        // the outer ring.
        assertFalse(withHole.contains(new GeoLatLng(52.001, 5.001)));
    }

    @Test
    public void pointsAreLngLatAndMeasuredInMeters() throws Exception {
        GeoLatLng point = (GeoLatLng) parse("{\"type\":\"Point\",\"coordinates\":[5.0,52.0]}");
        assertEquals(52.0, point.lat, 0);
        assertEquals(5.0, point.lng, 0);
        // 0.001 degrees of latitude is about 111 m.
        assertEquals(111.3, point.distanceToPoint(new GeoLatLng(52.001, 5.0)), 0.5);
        // A shape measures to the centre of its bounding box.
        assertEquals(0, square(51.9995, 4.9995).distanceToPoint(point), 0.01);
        // Equal points are one key.
        assertEquals(1, new HashSet<>(List.of(point, new GeoLatLng(52.0, 5.0))).size());
    }

    @Test
    public void boundingBoxSpansAllPoints() throws Exception {
        // The box comes straight from the two points: top and right from the second, bottom and
        // left from the first.
        GeoAABB box = parse("{\"type\":\"MultiPoint\",\"coordinates\":[[5.0,52.0],[5.004,52.002]]}").getBoundingBox();
        assertEquals(52.002, box.getTopLat(), 1e-9);
        assertEquals(52.0, box.getBottomLat(), 1e-9);
        assertEquals(5.0, box.getLeftLng(), 1e-9);
        assertEquals(5.004, box.getRightLng(), 1e-9);
    }

    @Test
    public void collectionsAndLines() throws Exception {
        GeoShape collection = parse("{\"type\":\"GeometryCollection\",\"geometries\":["
                + "{\"type\":\"Point\",\"coordinates\":[5.0,52.0]},"
                + "{\"type\":\"LineString\",\"coordinates\":[[5.0,52.01],[5.01,52.01]]}]}");
        assertTrue(collection.contains(new GeoLatLng(52.0, 5.0)));
        // The line crosses the square.
        assertTrue(collection.intersects(square(52.0095, 5.004)));
        // The square checked first spans 52.0095 to 52.0105, around the line at 52.01, while the
        // one at 52.02 lies north of the line.
        assertFalse(collection.intersects(square(52.02, 5.004)));
    }

    @Test
    public void malformedGeometryGivesNull() throws Exception {
        // A missing type, an unknown type, a third coordinate and missing coordinates are each
        // expected to give null rather than throw.
        assertNull(parse("{\"coordinates\":[5.0,52.0]}"));
        assertNull(parse("{\"type\":\"Circle\",\"coordinates\":[5.0,52.0]}"));
        assertNull(parse("{\"type\":\"Point\",\"coordinates\":[5.0,52.0,3.0]}"));
        assertNull(parse("{\"type\":\"Polygon\"}"));
    }
}
