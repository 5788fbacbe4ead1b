/*
 * Tests a GeoSpatialDictionary that files values by shape or point and by floor number. One shared
 * dictionary covers a 0.02-degree box near 52° N, 5° E. The first test fills two floors and reads
 * them back with query and getNearest. The second test adds a shape that lies outside that box and
 * then removes it.
 */
package com.dalrovex.geojson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoSpatialDictionaryTest {
    /**
     * The box is 0.02 degrees on each side. The trailing 2 and 4 are passed as they stand.
     */
    private final GeoSpatialDictionary<String> dictionary = new GeoSpatialDictionary<>(new GeoAABB(new GeoLatLng(52.0, 5.0), 0.02, 0.02), 2, 4);

    @Test
    public void queryAndNearestKeepToTheFloor() throws Exception {
        dictionary.add("room", GeoJSONTest.square(52.0, 5.0), 0);
        dictionary.add("upstairs room", GeoJSONTest.square(52.0, 5.0), 1);
        // This places six beacons on floor 0 at latitudes 52.002 to 52.007, 0.001 apart, all at
        // longitude 5.002.
        for (int i = 0; i < 6; i++)
            dictionary.add("beacon " + i, new GeoLatLng(52.002 + i * 0.001, 5.002), 0);

        List<String> found = dictionary.query(GeoJSONTest.square(51.9995, 4.9995), 0);
        assertEquals(List.of("room"), found);
        assertEquals(List.of("upstairs room"), dictionary.query(GeoJSONTest.square(51.9995, 4.9995), 1));
        // Nothing was stored on floor 2, so a query there returns an empty list, not null.
        assertTrue(dictionary.query(GeoJSONTest.square(51.9995, 4.9995), 2).isEmpty());

        // The point is 0.0001 degrees from beacon 3 (52.005, 5.002) in each direction, while
        // beacon 4 at 52.006 is 0.0009 away in latitude. Beacon 3 therefore wins, and the room on
        // the same floor does not.
        assertEquals("beacon 3", dictionary.getNearest(new GeoLatLng(52.0051, 5.0021), 0));
        assertEquals("upstairs room", dictionary.getNearest(new GeoLatLng(52.0051, 5.0021), 1));
        // An empty floor has no nearest value and gives null.
        assertNull(dictionary.getNearest(new GeoLatLng(52.0, 5.0), 2));
    }

    @Test
    public void shapesOutsideTheBoundsAreStillFound() throws Exception {
        // This square at 53° N, 6° E lies well outside the dictionary's 0.02-degree box.
        dictionary.add("far away", GeoJSONTest.square(53.0, 6.0), 0);
        assertEquals(List.of("far away"), dictionary.query(GeoJSONTest.square(52.9995, 5.9995), 0));
        assertTrue(dictionary.query(GeoJSONTest.square(52.9995, 5.9995), 1).isEmpty());
        // Removal takes the same value, shape and floor that were used to add the entry.
        dictionary.remove("far away", GeoJSONTest.square(53.0, 6.0), 0);
        assertTrue(dictionary.query(GeoJSONTest.square(52.9995, 5.9995), 0).isEmpty());
    }
}
