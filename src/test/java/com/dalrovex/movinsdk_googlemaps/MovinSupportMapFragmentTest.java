/*
 * Checks MovinSupportMapFragment under Robolectric. setUp attaches the fragment to a plain
 * activity. The until helper idles the main looper in 20 ms steps until a condition holds, and
 * fails if it never does. showVenue waits for the GoogleMap and registers a listener that writes
 * into events. It then sets map-1, waits for the tile provider and fits the camera to the map. The
 * tests use that setup to cover layer, style and tile lookup, floor changes and camera moves,
 * entity labels and markers from the image renderer manager, and app-made markers and labels whose
 * setters change their overlays.
 */
package com.dalrovex.movinsdk_googlemaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dalrovex.TestVenue;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinMapZoomLevel;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.maps.MovinTileStyleRotation;
import com.dalrovex.maps.MovinTileStyleScaling;
import com.dalrovex.movinsdk_googlemaps.structs.Point;
import com.dalrovex.sdk.MovinSDK;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovinSupportMapFragmentTest {
    /**
     * This is a point in the corridor on floor 0 where the tests place their own marker and
     * labels.
     */
    static final GeoLatLng CORRIDOR = new GeoLatLng(52.00009, 5.0003);

    MovinMap map;
    MovinSupportMapFragment fragment;
    /**
     * CopyOnWriteArrayList lets callbacks append while until() and the assertions read the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestVenue.initialize();
        map = MovinSDK.getMap("map-1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new MovinSupportMapFragment();
        // commitNow attaches the fragment at once, before any test code runs.
        activity.getFragmentManager().beginTransaction().add(fragment, "map").commitNow();
    }

    @After
    public void tearDown() throws Exception {
        TestVenue.reset();
    }

    /** Runs the main looper until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The loop allows up to 1000 rounds of 20 ms, about 20 s, and checks the condition before
        // each round.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more so that a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /** The map shown with the venue on it. */
    void showVenue() throws Exception {
        fragment.getMapAsync(map -> events.add("ready"));
        until(() -> events.contains("ready"));
        fragment.addListener(new MovinGMSMapFragmentListener() {
            @Override
            public void didSetMap(MovinSupportMapFragment f, MovinMap m) {
                // A null map or style is written as "map null" or "style null" rather than
                // failing.
                events.add("map " + (m == null ? null : m.getId()));
            }

            @Override
            public void didSetMapLayer(MovinSupportMapFragment f, MovinMapLayer layer) {
                events.add("layer " + layer.getName());
            }

            @Override
            public void didSetMapStyle(MovinSupportMapFragment f, MovinMapStyle style) {
                events.add("style " + (style == null ? null : style.getName()));
            }

            @Override
            public void didSetTileProvider(MovinSupportMapFragment f, MovinTileProvider provider) {
                events.add("tiles");
            }
        });
        fragment.setMovinMap(map);
        // The provider event is the last thing to wait for before the camera can be fitted.
        until(() -> events.contains("tiles"));
        fragment.fitToMap();
        // Fitting is asynchronous, so the test waits until the zoom has moved past 15.
        until(() -> fragment.getCameraPosition().zoom > 15);
    }

    @Test
    public void theMapIsPreparedThenReady() throws Exception {
        fragment.getMapAsync(new OnPrepareMapCallback() {
            @Override
            public void onPrepareMap(GoogleMap map) {
                events.add("prepare");
            }

            @Override
            public void onMapReady(GoogleMap map) {
                events.add("ready");
            }
        });
        until(() -> events.contains("ready"));
        // The prepare callback runs before the ready callback, and each runs only once.
        assertEquals(List.of("prepare", "ready"), events);
        assertNotNull(fragment.getGoogleMap());
        assertNotNull(fragment.getTileLayer());
        assertNotNull(fragment.getImageRendererManager());
    }

    @Test
    public void aMapBringsItsDefaultLayerStyleAndTiles() throws Exception {
        showVenue();
        assertSame(map, fragment.getMovinMap());
        assertEquals("Indoor", fragment.getMovinMapLayer().getName());
        assertEquals("Default", fragment.getMovinMapStyle().getName());
        assertTrue(events.toString(), events.containsAll(List.of("layer Indoor", "style Default", "tiles", "map map-1")));

        MovinMapZoomLevel zoom18 = fragment.getMovinMapLayer().getZoomLevels().get(18);
        Tile tile = fragment.getTileLayer().getTile(zoom18.getColumnMin(), zoom18.getRowMin(), 18);
        assertEquals(256, tile.width);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(tile.data, 4));
        // Outside the layer, the fragment's tile layer answers with TileProvider.NO_TILE, not
        // null.
        assertSame(TileProvider.NO_TILE, fragment.getTileLayer().getTile(zoom18.getColumnMin() - 1, zoom18.getRowMin(), 18));
    }

    @Test
    public void floorsAndCamera() throws Exception {
        showVenue();
        // After fitToMap the camera targets the origin of the map's bounding box, within 1e-5
        // degrees.
        GeoLatLng centre = map.getGeometry().getBoundingBox().getOrigin();
        assertEquals(centre.lat, fragment.getCameraPosition().target.latitude, 1e-5);
        assertEquals(centre.lng, fragment.getCameraPosition().target.longitude, 1e-5);
        assertEquals(0, fragment.getFloor(), 0);

        List<String> requests = TestVenue.server().requests;
        // The log is cleared so that only requests made after the floor change can satisfy the
        // check below.
        requests.clear();
        fragment.setFloor(1);
        assertEquals(1, fragment.getFloor(), 0);
        // The tiles in view are asked for again, now of the first floor.
        until(() -> requests.contains("/wmts/tiles/package/map-1/Indoor/Default/1?apikey=demo-key&apiKey=demo-key"));

        fragment.zoomOnMap(20);
        until(() -> fragment.getCameraPosition().zoom == 20);
    }

    @Test
    public void entitiesAreRenderedAsLabelsAndMarkers() throws Exception {
        List<String> loaded = new CopyOnWriteArrayList<>();
        fragment.getMapAsync(map -> { });
        until(() -> fragment.getImageRendererManager() != null);
        MovinGMSImageRendererManager manager = fragment.getImageRendererManager();
        manager.setDelegate(new MovinGMSImageRendererManagerDelegate() {
            @Override
            public boolean shouldRenderEntity(MovinGMSImageRendererManager m, MovinEntity entity) {
                // The delegate drops the printer POI, so only the label and the coffee marker are
                // rendered.
                return !entity.getId().equals("poi-printer");
            }

            @Override
            public void didLoadImageRenderers(MovinGMSImageRendererManager m) {
                loaded.add("loaded");
            }
        });
        showVenue();
        until(() -> !loaded.isEmpty());
        // The renderers load first; the test then waits until both have overlays on the map.
        until(() -> manager.getRenderers().stream().filter(r -> r.overlay != null).count() == 2);

        List<String> rendered = manager.getRenderers().stream().map(r -> r.getClass().getSimpleName() + " " + r.getEntity().getId()).sorted().collect(Collectors.toList());
        assertEquals(List.of("MovinGMSLabel label-reception", "MovinGMSMarker poi-coffee"), rendered);
        MovinGMSImageRenderer label = manager.getRenderers().stream().filter(r -> r instanceof MovinGMSLabel).findFirst().get();
        assertEquals("Reception", ((MovinGMSLabel) label).getText());
        // A renderer can be found both by its overlay and by its entity.
        assertSame(label, manager.getImageRenderer(label.overlay));
        assertSame(label, manager.getImageRenderer(label.getEntity()));

        manager.setLoadEntities(false);
        // Turning loading off removes the existing renderers.
        until(() -> manager.getRenderers().isEmpty());
        // With loading off, a new style brings no entities.
        loaded.clear();
        MovinMapStyle style = fragment.getMovinMapStyle();
        fragment.setMovinMapStyle(null);
        fragment.setMovinMapStyle(style);
        // Here the test waits for nothing to happen, so it idles for a fixed 50 rounds instead of
        // calling until().
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(loaded.isEmpty() && manager.getRenderers().isEmpty());
    }

    @Test
    public void anAppsOwnMarkerFollowsItsSetters() throws Exception {
        showVenue();
        MovinGMSMarker marker = new MovinGMSMarker(fragment, CORRIDOR, 0, 0);
        marker.setRotation(MovinTileStyleRotation.MovinTileStyleRotationHorizontal);
        marker.setScaling(MovinTileStyleScaling.MovinTileStyleScalingFixed);
        // A minimum zoom of -1 keeps the marker visible at every zoom level.
        marker.setMinZoomLevel(-1);
        marker.setImage(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        // forceInvalidate makes the fragment draw the new marker without a camera change.
        fragment.forceInvalidate();
        until(() -> marker.overlay != null);
        MovinGMSImageRendererManager manager = fragment.getImageRendererManager();
        assertSame(marker, manager.getImageRenderer(marker.overlay));

        marker.setOpacity(0.25f);
        marker.setZIndex(9);
        // An opacity of 0.25 appears as an overlay transparency of 0.75.
        until(() -> marker.overlay.getTransparency() == 0.75f && marker.overlay.getZIndex() == 9);
        double width = marker.getOverlaySize(18).getWidth();
        marker.setImageScale(2);
        // An image scale of 2 doubles the overlay width at the same zoom.
        assertEquals(2 * width, marker.getOverlaySize(18).getWidth(), 1e-9);

        // A new anchor re-adds the overlay, which still leads back to the marker.
        marker.setAnchor(new Point(0.5f, 1f));
        // The anchor is read back from the new overlay options; the manager must still map the new
        // overlay to the marker.
        until(() -> marker.overlayOptions.getAnchorV() == 1f);
        assertSame(marker, manager.getImageRenderer(marker.overlay));
    }

    @Test
    public void aScaledLabelIsRedrawnForItsFixedZoom() throws Exception {
        showVenue();
        MovinGMSLabel label = new MovinGMSLabel(fragment, CORRIDOR, 0, 0, map.getGeometry());
        label.setMinZoomLevel(-1);
        label.setText("Hello");
        label.setScaling(MovinTileStyleScaling.MovinTileStyleScalingScaled);
        fragment.forceInvalidate();
        until(() -> label.getImage() != null);
        // The layer's maximum zoom is 21: a fixed zoom of 18 draws eight times as large, 20 twice.
        int width = label.getImage().getWidth();
        label.setFixedZoomLevel(20);
        // At 18 the label draws 2^(21−18) = 8 times as large and at 20 it draws 2^(21−20) = 2
        // times as large, so the width drops to 8/2 = 1/4.
        until(() -> label.getImage() != null && label.getImage().getWidth() == width / 4);
    }

    @Test
    public void aRemovedLabelKeepsItsSize() throws Exception {
        showVenue();
        MovinGMSLabel label = new MovinGMSLabel(fragment, CORRIDOR, 0, 0, map.getGeometry());
        label.setMinZoomLevel(-1);
        label.setText("Hello");
        fragment.forceInvalidate();
        until(() -> label.getImage() != null);
        double width = label.getOverlaySize(18).getWidth();
        assertTrue(width > 0);

        // Detaching the label from the fragment drops its image.
        label.setMapFragment(null);
        until(() -> label.getImage() == null);
        // The size still matches the one measured while attached, and a second call returns the
        // same value.
        assertEquals(width, label.getOverlaySize(18).getWidth(), 1e-9);
        assertEquals(width, label.getOverlaySize(18).getWidth(), 1e-9);
    }
}
