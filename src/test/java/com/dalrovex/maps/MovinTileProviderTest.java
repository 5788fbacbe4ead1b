/*
 * Checks the tile manifest of map-1 and the MovinTileProvider made from it. setUp downloads the
 * manifest first and then clears the request log, so counts start at zero. The requests helper
 * matches by prefix so that query strings are ignored. The tests cover layer and style lookup, and
 * tiles that come from a cached per-floor package or, when no package exists, one GetTile request
 * at a time. They also cover floor-change listeners, following the positioning engine's floor, and
 * the style rules given per sub type.
 */
package com.dalrovex.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.dalrovex.TestVenue;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.sdk.MovinSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovinTileProviderTest {
    /**
     * These are the first four bytes of the PNG signature, used to check that a tile's data is an
     * image.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    MovinMap map;
    MovinTileManifest manifest;

    @Before
    public void setUp() throws Exception {
        TestVenue.initialize();
        map = MovinSDK.getMap("map-1");
        TestVenue.succeed(map::downloadTileManifest);
        manifest = map.getTileManifest();
        TestVenue.server().requests.clear();
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    static int requests(String prefix) throws Exception {
        return (int) TestVenue.server().requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void manifestLayersAndStyles() throws Exception {
        // Once downloaded, the manifest is returned as the same instance through the listener
        // form.
        assertSame(manifest, TestVenue.<MovinTileManifest>get(map::getTileManifest));
        assertSame(map, manifest.getMap());
        MovinMapLayer layer = manifest.getDefaultLayer();
        assertEquals("Indoor", layer.getName());
        assertEquals(256, layer.getTileWidth());
        assertEquals(16, layer.getMinZoomLevel(), 0);
        assertEquals(21, layer.getMaxZoomLevel(), 0);
        assertEquals("Default", manifest.getDefaultStyle().getName());
        assertSame(manifest.getDefaultStyle(), manifest.getStyles().get("Default"));
        // An unknown style name or layer name makes provider creation throw.
        assertThrows(Exception.class, () -> layer.createTileProvider("No such style"));
        assertThrows(Exception.class, () -> manifest.getDefaultStyle().createTileProvider("No such layer"));
    }

    @Test
    public void tilesComeFromTheFloorsPackageOrOneByOne() throws Exception {
        MovinTileProvider provider = manifest.getDefaultLayer().createTileProvider("Default");
        assertSame(provider.getStyle(), manifest.getDefaultStyle());
        assertEquals(0, provider.getFloor(), 0);
        MovinMapZoomLevel zoom18 = manifest.getDefaultLayer().getZoomLevels().get(18);
        // The top-left tile of zoom 18 lies inside the layer.
        int x = zoom18.getColumnMin(), y = zoom18.getRowMin();

        byte[] tile = TestVenue.get(l -> provider.getTile(x, y, 18, l));
        assertArrayEquals(PNG, Arrays.copyOf(tile, 4));
        // The first tile pulls the whole package for floor 0 of layer Indoor in style Default.
        assertEquals(1, requests("/wmts/tiles/package/map-1/Indoor/Default/0"));
        // The second provider of the same style and layer shares the cached package.
        MovinTileProvider same = manifest.getDefaultStyle().createTileProvider(manifest.getDefaultLayer());
        assertArrayEquals(tile, TestVenue.<byte[]>get(l -> same.getTile(x, y, 18, l)));
        // The second provider reuses that package, so the request count stays at 1.
        assertEquals(1, requests("/wmts/tiles/package/map-1/Indoor/Default/0"));
        // Outside the layer there is no tile.
        assertNull(TestVenue.<byte[]>get(l -> provider.getTile(x - 1, y, 18, l)));
        // Zoom 5 is below the layer's minimum of 16, so it also gives null.
        assertNull(TestVenue.<byte[]>get(l -> provider.getTile(x, y, 5, l)));

        // The server has no package for floor 2, so its tiles come one by one.
        provider.setFloor(2);
        byte[] single = TestVenue.get(l -> provider.getTile(x, y, 18, l));
        assertArrayEquals(PNG, Arrays.copyOf(single, 4));
        // The per-tile path costs exactly one GetTile request for one tile.
        assertEquals(1, requests("/wmts?request=GetTile"));
    }

    @Test
    public void floorChangesReachTheListeners() throws Exception {
        MovinTileProvider provider = manifest.getDefaultLayer().createTileProvider(manifest.getDefaultStyle());
        List<Double> floors = new ArrayList<>();
        provider.addFloorChangedListener((p, floor) -> floors.add(floor));
        provider.setFloor(1);
        provider.setFloor(1);
        // The list starts with 0.0, so the listener is called with the current floor when it is
        // added. The repeated setFloor(1) adds nothing, because an unchanged floor is not
        // reported.
        assertEquals(List.of(0.0, 1.0), floors);

        // Following the floor listens to the map's positioning engine.
        provider.setFollowFloor(true);
        // A position update on floor 0 moves the following provider back from 1 to 0.
        map.getPositioningEngine().callUpdatePositionEventListeners(new FloorPosition(0, new GeoLatLng(52.0001, 5.0001)));
        assertEquals(List.of(0.0, 1.0, 0.0), floors);
        assertTrue(provider.getFollowFloor());
        // Choosing a floor stops following.
        provider.setFloor(1);
        map.getPositioningEngine().callUpdatePositionEventListeners(new FloorPosition(0, new GeoLatLng(52.0001, 5.0001)));
        // After the explicit setFloor(1), a floor-0 position no longer moves the provider.
        assertEquals(1, provider.getFloor(), 0);
    }

    @Test
    public void stylesGiveRulesPerSubType() throws Exception {
        MovinMapStyle style = manifest.getDefaultStyle();
        assertEquals("Default", style.getTileStyle().getName());
        // The Default style defines seven tile layers.
        assertEquals(7, style.getTileLayers().size());
        MovinTileStyleLayer rooms = style.getTileLayerForSubType(map.getSubTypes().get("Room"));
        // The Room layer's first rule fills with #d0d8e8.
        assertEquals(Color.parseColor("#d0d8e8"), rooms.getRules().get(0).getFillColor());
        MovinTileStyleTextRule text = (MovinTileStyleTextRule) style.getTileLayerForSubType(map.getSubTypes().get("Label")).getRules().get(0);
        assertEquals(12, text.getFontSize(), 0);
        assertTrue(text.hasTextHalo());
        assertEquals(MovinTileStyleRotation.MovinTileStyleRotationRotatedCanFlip, text.getRotationType());
        assertEquals("DejaVu Sans Mono", text.getFontFamily().getName());
        // A sub type with no layer in the style gives null rather than a default layer.
        assertNull(style.getTileLayerForSubType(new MovinEntitySubType("Unstyled", "Room")));
    }
}
