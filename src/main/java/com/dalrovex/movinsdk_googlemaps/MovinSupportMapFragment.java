package com.dalrovex.movinsdk_googlemaps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.MovinFloorChangedListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinTileManifest;
import com.dalrovex.maps.MovinTileProvider;
import com.dalrovex.movinsdk_googlemaps.structs.MovinCameraPosition;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 SupportMapFragment that renders the tiles of a MovinMap as a tile overlay on a GoogleMap.
 */
public class MovinSupportMapFragment extends SupportMapFragment implements GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, MovinFloorChangedListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinSupportMapFragment.class);

    private GoogleMap googleMap;
    private GmsTileProvider tileLayer;
    private MovinTileProvider tileProvider;
    private MovinMap movinMap;
    private MovinMapStyle mapStyle;
    private MovinMapLayer mapLayer;
    private MovinCameraPosition cameraPosition;
    private MovinGMSImageRendererManager imageRendererManager;
    /**
     * Time of the last gesture-started camera move as given by TimingProvider; stays 0 until the
     * first gesture.
     */
    private long lastCameraChangeByGesture;

    /**
     * Default z-indices are markers 5, labels 4 and tile layer 0. GmsTileProvider reads the tile
     * layer value when it creates its overlay.
     */
    private int movinDefaultMarkerZIndex = 5;
    private int movinDefaultLabelZIndex = 4;
    private int movinTileLayerZIndex = 0;

    /**
     * Last expanded viewport sent to the renderer; null until the first update. It is reused while
     * the visible area stays inside it.
     */
    private GeoAABB viewportAabb;

    /**
     * Notified in insertion order. Callbacks iterate this list directly, so a listener must not
     * add or remove listeners while being notified.
     */
    private List<MovinGMSMapFragmentListener> listeners = new ArrayList<>();

    /**
     * getMapAsync calls this only when no manager exists yet; calling it again replaces the
     * current manager.
     */
    public void initializeImageRendererManager() {
        log("Entering initializeImageRendererManager->Create Image Renderer Manager");
        this.imageRendererManager = new MovinGMSImageRendererManager(this);
    }

    @Override
    public void getMapAsync(OnMapReadyCallback readyCallback) {
        log("Entering getMapAsync");
        super.getMapAsync(map -> {
            log("Entering getMapAsync->callback");
            OnPrepareMapCallback callback = null;
            if (readyCallback instanceof OnPrepareMapCallback) {
                log("Entering getMapAsync->callback->PrepareMapCallback");
                callback = (OnPrepareMapCallback)readyCallback;
                log("Done getMapAsync->callback->PrepareMapCallback");
            }

            log("Entering getMapAsync->callback->Initialize method");
            log("Entering initialize");
            // Must be set before GmsTileProvider is created, because its constructor adds the
            // overlay through getGoogleMap().
            this.googleMap = map;
            googleMap.setIndoorEnabled(false);
            googleMap.setBuildingsEnabled(false);
            googleMap.setMyLocationEnabled(false);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

            // Runs after the defaults above so the callback can override them, and before the
            // camera listeners and tile overlay are attached.
            if (callback != null) {
                log("Entering initialize->onPrepareMap");
                callback.onPrepareMap(googleMap);
                log("Done initialize->onPrepareMap");
            }

            log("Entering initialize->Create Camera Position");
            // Seeded before the camera listeners are set, so onCameraMove always has a previous
            // position to compare with.
            this.cameraPosition = new MovinCameraPosition(googleMap.getCameraPosition());

            log("Entering initialize->Set Camera listeners");
            googleMap.setOnCameraMoveListener(this);
            googleMap.setOnCameraMoveStartedListener(this);

            log("Entering initialize->Create Tile layer");
            // The overlay registers itself as a fragment listener. It serves no tiles until
            // didSetTileProvider gives it a provider.
            this.tileLayer = new GmsTileProvider(this);

            if (this.imageRendererManager == null) {
                this.initializeImageRendererManager();
            }
            log("Leaving initialize");
            log("Done getMapAsync->callback->Initialize method");

            log("Entering getMapAsync->callback->SetOnMapLoadedCallback");
            map.setOnMapLoadedCallback(() -> {
                log("Entering getMapAsync->callback->GoogleMap.setOnMapLoadedCallback");
                logger.verbose("The map has been loaded.");

                // call only once
                map.setOnMapLoadedCallback(null);

                readyCallback.onMapReady(map);
                log("Leaving getMapAsync->callback->GoogleMap.setOnMapLoadedCallback");

            });
            log("Done getMapAsync->callback->SetOnMapLoadedCallback");
            log("Leaving getMapAsync->callback");
        });
        log("Leaving getMapAsync");
    }

    /**
     * @return The GMS map being rendered.
     */
    public GoogleMap getGoogleMap() {
        return this.googleMap;
    }

    /**
     * @return The current MovinCameraPosition
     */
    public MovinCameraPosition getCameraPosition() {
        return this.cameraPosition;
    }

    /**
     * @return The current MovinMapLayer
     */
    public MovinMapLayer getMovinMapLayer() {
        return this.mapLayer;
    }

    /**
     * Sets the current MovinMapLayer.
     * The MovinSupportMapFragment will be set to this MovinMapLayer and it's parent MovinTileManifest.
     *
     * @param mapLayer The map layer to render.
     */
    public void setMovinMapLayer(MovinMapLayer mapLayer) {
        // The identity check ends the mutual recursion with setMovinMapStyle. Each setter fills in
        // the other's default only when the other is null.
        if (mapLayer == this.mapLayer) {
            return;
        }
        this.mapLayer = mapLayer;
        this.didSetMapLayer(mapLayer);
        this.updateTileProvider();
        // From here on getMovinMap is derived from style and layer, and any map still pending from
        // setMovinMap is discarded.
        this.movinMap = null;

        // Resolve the default style when no style is set yet
        if (this.mapStyle == null && mapLayer != null) {
            // Calls back into setMovinMapStyle, which finds mapLayer set and does not recurse
            // further.
            this.setMovinMapStyle(mapLayer.getTileManifest().getDefaultStyle());
        }
    }

    /**
     * @return The current MovinMapStyle
     */
    public MovinMapStyle getMovinMapStyle() {
        return this.mapStyle;
    }

    /**
     * Sets the current MovinMapStyle.
     * The MovinSupportMapFragment will be set to this MovinMapStyle and it's parent MovinTileManifest.
     *
     * @param mapStyle What should the style be?
     */
    public void setMovinMapStyle(MovinMapStyle mapStyle) {
        // Identity check; the same rule as in setMovinMapLayer stops the recursion.
        if (mapStyle == this.mapStyle) {
            return;
        }
        this.mapStyle = mapStyle;
        this.didSetMapStyle(mapStyle);
        this.updateTileProvider();
        this.movinMap = null;

        // Resolve the default layer when no layer is set yet
        if (this.mapLayer == null && mapStyle != null) {
            // Calls back into setMovinMapLayer, which finds mapStyle set and stops there.
            this.setMovinMapLayer(mapStyle.getTileManifest().getDefaultLayer());
        }
    }

    /**
     * @return The current MovinMap
     */
    public MovinMap getMovinMap() {
        // movinMap holds the map requested by setMovinMap until its manifest callback runs.
        // Otherwise the result is the map that style and layer share, or null when they differ or
        // either is missing.
        if (this.movinMap != null) {
            return this.movinMap;
        } else if (this.mapStyle != null && this.mapLayer != null && this.mapStyle.getTileManifest().getMap() == this.mapLayer.getTileManifest().getMap()) {
            return this.mapStyle.getTileManifest().getMap();
        }
        return null;
    }

    /**
     * Sets the current MovinMap.
     * The MovinSupportMapFragment will be set to a default MovinMapStyle and MovinMapLayer for this map.
     *
     * @param movinMap Which map should be rendered?
     */
    public void setMovinMap(MovinMap movinMap) {
        // Compares with the derived map, so setting the map already shown does nothing and
        // notifies no one.
        if (movinMap == this.getMovinMap()) {
            return;
        }
        // Held as the pending map so getMovinMap returns it and a later call can supersede this
        // request.
        this.movinMap = movinMap;
        this.didSetMap(movinMap);
        // Clears style, then layer. Neither setter resolves a default, because both arguments are
        // null.
        if (movinMap == null) {
            this.setMovinMapStyle(null);
            this.setMovinMapLayer(null);
        } else {
            movinMap.getTileManifest((MovinTileManifest manifest, Exception err) -> {
                // Ignores a manifest whose request was superseded or cleared in the meantime.
                if (this.movinMap != movinMap) {
                    return;
                }
                if (err != null) {
                    logger.info("Could not get the tile manifest for map {}", movinMap.getName());
                    // Drops the pending map; style and layer stay as they were.
                    this.movinMap = null;
                    return;
                }
                // Only what does not already belong to this map is replaced, so a matching layer
                // or style is kept. The layer goes first: while the old style still belongs to
                // another map, updateTileProvider drops the provider, and the style change below
                // creates the new one.
                if (this.mapLayer == null || this.mapLayer.getTileManifest().getMap() != manifest.getMap()) {
                    this.setMovinMapLayer(manifest.getDefaultLayer());
                }
                if (this.mapStyle == null || this.mapStyle.getTileManifest().getMap() != manifest.getMap()) {
                    this.setMovinMapStyle(manifest.getDefaultStyle());
                }
                this.movinMap = null;
            });
        }
    }

    /**
     * The MovinTileProvider being used to fetch tiles.
     *
     * @return The MovinTileProvider.
     */
    public MovinTileProvider getTileProvider() {
        return this.tileProvider;
    }

    /**
     * The GMS TileProvider being used.
     *
     * @return The GMS TileProvider.
     */
    public GmsTileProvider getTileLayer() {
        return this.tileLayer;
    }

    /**
     * When did the last camera change occur by gesture?
     *
     * @return The time as given by TimingProvider.
     */
    public long getLastCameraChangeByGesture() {
        return this.lastCameraChangeByGesture;
    }

    /**
     * Get the floor of the current MovinTileProvider.
     *
     * @return The floor, or 0 when there is no tile provider.
     */
    public double getFloor() {
        // Returns 0.0 without a provider, the same value as a real floor 0.
        if (this.tileProvider == null)
            return 0.0;
        return this.tileProvider.getFloor();
    }

    /**
     * Sets the floor for the MovinTileProvider.
     *
     * @param floor The new floor.
     */
    public void setFloor(double floor) {
        // Ignored without a tile provider; the floor is not remembered for a later one.
        if (getTileProvider() != null) {
            getTileProvider().setFloor(floor);
        }
    }

    /**
     * Fetch the zIndex of MovinMarkers.
     *
     * @return The zIndex
     */
    public int getMovinDefaultMarkerZIndex() {
        return movinDefaultMarkerZIndex;
    }

    /**
     * Set the zIndex of MovinMarkers.
     *
     * @param movinDefaultMarkerZIndex The zIndex
     */
    public void setMovinDefaultMarkerZIndex(int movinDefaultMarkerZIndex) {
        this.movinDefaultMarkerZIndex = movinDefaultMarkerZIndex;
    }

    /**
     * Fetch the zIndex of MovinLabels.
     *
     * @return The zIndex
     */
    public int getMovinDefaultLabelZIndex() {
        return movinDefaultLabelZIndex;
    }

    /**
     * Set the zIndex of MovinLabels.
     *
     * @param movinDefaultLabelZIndex The zIndex
     */
    public void setMovinDefaultLabelZIndex(int movinDefaultLabelZIndex) {
        this.movinDefaultLabelZIndex = movinDefaultLabelZIndex;
    }

    /**
     * Fetch the zIndex of MovinTileLayerZIndex.
     *
     * @return The zIndex
     */
    public int getMovinTileLayerZIndex() {
        return movinTileLayerZIndex;
    }

    /**
     * Set the zIndex of MovinTileLayerZIndex.
     *
     * @param movinTileLayerZIndex The zIndex
     */
    public void setMovinTileLayerZIndex(int movinTileLayerZIndex) {
        // Stored even without an overlay, so a GmsTileProvider created later picks it up in its
        // constructor.
        this.movinTileLayerZIndex = movinTileLayerZIndex;
        if (this.tileLayer != null && this.tileLayer.tileOverlay != null) {
            this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MovinSupportMapFragment.this.tileLayer.tileOverlay.setZIndex(movinTileLayerZIndex);
                }
            });
        }
    }

    /**
     * Fetch the current MovinGMSImageRendererManager.
     *
     * @return The image renderer manager.
     */
    public MovinGMSImageRendererManager getImageRendererManager() {
        return this.imageRendererManager;
    }

    /**
     * Moves the camera to fit the bounding box of the MovinMap.
     */
    public void fitToMap() {
        log("Entering fitToMap");
        if (this.getMovinMap() == null) {
            logger.verbose("Cannot fit to map, getMovinMap returned null");
            return;
        }
        GeoAABB aabb = this.getMovinMap().getGeometry().getBoundingBox();
        // The padding of 8 is in pixels around the bounds. LatLngBounds takes the south-west
        // corner, then the north-east one.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(
                        new LatLng(aabb.getBottomLat(), aabb.getLeftLng()),
                        new LatLng(aabb.getTopLat(), aabb.getRightLng())
                ), 8);
        // Posted when called off the main thread, so the camera may not have moved yet when this
        // returns. onCameraMove is called directly to refresh cameraPosition and the renderer
        // viewport.
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                googleMap.moveCamera(cameraUpdate);
                onCameraMove();
            }
        });
        log("Leaving fitToMap");
    }

    /**
     * Centers the camera on the origin of the map's bounding box at the given zoom level.
     *
     * @param zoomLevel How much should the map be zoomed. This uses GoogleMaps logical "zoom level".
     */
    public void zoomOnMap(float zoomLevel) {
        log("Entering zoomOnMap");
        if (this.getMovinMap() == null) {
            return;
        }
        GeoLatLng latLng = this.getMovinMap().getGeometry().getBoundingBox().getOrigin();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.lat, latLng.lng), zoomLevel);
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                googleMap.moveCamera(cameraUpdate);
                onCameraMove();
            }
        });
        log("Leaving zoomOnMap");
    }

    /**
     * Force an update of the internal MovinCameraPosition.
     */
    public void forceInvalidate() {
        log("Entering forceInvalidate");
        // Always rebuilds cameraPosition and forces a renderer update, bypassing the small-move
        // filter in onCameraMove.
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                cameraPosition = new MovinCameraPosition(googleMap.getCameraPosition());
                MovinSupportMapFragment.this.updateRendererViewport(true);
            }
        });
        log("Leaving forceInvalidate");
    }

    /**
     * Keeps the tile provider matched to style and layer. There is none when either is missing or
     * they belong to different maps, and a new one is made only when the style or layer identity
     * changed. Ends by notifying didSetMap with the derived map, which may be null.
     */
    private void updateTileProvider() {
        log("Entering updateTileProvider");
        this.movinMap = null;
        if (this.mapStyle == null || this.mapLayer == null || this.mapStyle.getTileManifest().getMap() != this.mapLayer.getTileManifest().getMap()) {
            // Listeners receive didSetTileProvider(null) only when a provider was actually
            // dropped.
            if (this.tileProvider != null) {
                this.tileProvider.removeFloorChangedListener(this);
                this.tileProvider = null;
                this.didSetTileProvider(null);
            }
        } else {
            if (this.tileProvider == null || this.tileProvider.getStyle() != this.mapStyle || this.tileProvider.getLayer() != this.mapLayer) {
                if (this.tileProvider != null) {
                    this.tileProvider.removeFloorChangedListener(this);
                }
                try {
                    // On failure tileProvider becomes null, and neither didSetTileProvider nor
                    // didSetMap is sent.
                    this.tileProvider = this.mapStyle.createTileProvider(this.mapLayer);
                } catch (Exception e) {
                    logger.error("Failed to attach to map {}: {}", this.getMovinMap().getName(), e.getLocalizedMessage());
                    this.tileProvider = null;
                    return;
                }
                this.tileProvider.addFloorChangedListener(this);
                this.didSetTileProvider(this.tileProvider);
            }
        }
        this.didSetMap(this.getMovinMap());
        log("Leaving updateTileProvider");
    }

    /**
     * With forced set, the stored viewport is always replaced; otherwise only when the checks
     * below require it. Runs on the main thread, where GMS projection calls must be made.
     */
    final void updateRendererViewport(boolean forced) {
        log("Entering updateRendererViewport");
        this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (tileProvider == null) {
                    logger.error("Cannot setViewport, tileProvider is not yet set");
                    return;
                }

                // When the map is tilted or rotated the four corners form a quadrilateral; their
                // min and max give an enclosing lat/lng box.
                VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

                LatLng farLeft = visibleRegion.farLeft;
                LatLng farRight = visibleRegion.farRight;
                LatLng nearLeft = visibleRegion.nearLeft;
                LatLng nearRight = visibleRegion.nearRight;

                double leftLat = farLeft.latitude;
                double leftLng = farLeft.longitude;
                double bottomLat = Math.min(leftLat, farRight.latitude);
                double topLat = Math.max(leftLat, farRight.latitude);
                double minLng = Math.min(leftLng, farRight.longitude);
                double maxLng = Math.max(leftLng, farRight.longitude);
                bottomLat = Math.min(bottomLat, nearLeft.latitude);
                topLat = Math.max(topLat, nearLeft.latitude);
                minLng = Math.min(minLng, nearLeft.longitude);
                maxLng = Math.max(maxLng, nearLeft.longitude);
                bottomLat = Math.min(bottomLat, nearRight.latitude);
                topLat = Math.max(topLat, nearRight.latitude);
                minLng = Math.min(minLng, nearRight.longitude);
                maxLng = Math.max(maxLng, nearRight.longitude);

                double height = topLat - bottomLat;
                // Across the antimeridian the min and max longitudes span the long way round. For
                // example, corners at 179 and -179 give a width of 358.
                double width = maxLng - minLng;
                GeoLatLng center = new GeoLatLng(bottomLat + (height / 2), minLng + (width / 2));
                GeoAABB newAabb = new GeoAABB(center, width, height);

                GeoAABB onscreenAABB = null;
                // The stored box is kept while it still contains the visible box and the view has
                // not shrunk below 1/1.8 of its width. Example: a stored width of 0.014 is kept
                // until the visible width falls under about 0.0078.
                if (forced ||
                    MovinSupportMapFragment.this.viewportAabb == null ||
                    !MovinSupportMapFragment.this.viewportAabb.containsShape(newAabb) ||
                    newAabb.getWidth() < (MovinSupportMapFragment.this.viewportAabb.getWidth() / 1.8d)) {

                    // the scale factor applied to the visible region
                    double aabbRatio = 1.4;
                    // Expanding by 1.4 leaves a 20% margin on each side: a visible width of 0.01
                    // becomes 0.014.
                    onscreenAABB = new GeoAABB(center, width * aabbRatio, height * aabbRatio);
                    MovinSupportMapFragment.this.viewportAabb = onscreenAABB;
                }

                // onscreenAABB is null when the stored box was kept; the manager still receives
                // the current zoom and floor.
                MovinSupportMapFragment.this.imageRendererManager.updateViewport(onscreenAABB, MovinSupportMapFragment.this.getCameraPosition().zoom, MovinSupportMapFragment.this.tileProvider.getFloor());
            }
        });
        log("Leaving updateRendererViewport");
    }

    /**
     * Runs inline on the main thread and posts otherwise, so callers off the main thread cannot
     * rely on completion when this returns.
     */
    static void runOnMainThread(Runnable r) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Adds a MovinGMSMapFragmentListener.
     *
     * @param listener Which listener should be added?
     */
    public void addListener(MovinGMSMapFragmentListener listener) {
        log("Entering addListener");
        // Null and duplicate listeners are ignored.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
            log("Leaving addListener");
        }
    }

    /**
     * Removes a MovinGMSMapFragmentListener.
     *
     * @param listener Which listener should be removed?
     */
    public void removeListener(MovinGMSMapFragmentListener listener) {
        log("Entering removeListener");
        if (listener == null) {
            return;
        }
        this.listeners.remove(listener);
        log("Leaving removeListener");
    }

    /**
     * Called when a new MovinMap is attached.
     *
     * @param movinMap The map that was attached.
     */
    public void didSetMap(MovinMap movinMap) {
        log("Entering didSetMap");
        for (MovinGMSMapFragmentListener listener: this.listeners) {
            listener.didSetMap(this, movinMap);
        }
        log("Leaving didSetMap");
    }

    /**
     * Called when a new MovinMapStyle is attached.
     *
     * @param mapStyle The style that was attached.
     */
    public void didSetMapStyle(MovinMapStyle mapStyle) {
        log("Entering didSetMapStyle");
        for (MovinGMSMapFragmentListener listener: this.listeners) {
            listener.didSetMapStyle(this, mapStyle);
        }
        log("Leaving didSetMapStyle");
    }

    /**
     * Called when a new MovinMapLayer is attached.
     *
     * @param mapLayer The tile layer that was attached.
     */
    public void didSetMapLayer(MovinMapLayer mapLayer) {
        log("Entering didSetMapLayer");
        for (MovinGMSMapFragmentListener listener: this.listeners) {
            listener.didSetMapLayer(this, mapLayer);
        }
        log("Leaving didSetMapLayer");
    }

    /**
     * Called when a new MovinTileProvider is attached.
     *
     * @param tileProvider The tile provider that was attached.
     */
    public void didSetTileProvider(MovinTileProvider tileProvider) {
        log("Entering didSetTileProvider");
        for (MovinGMSMapFragmentListener listener: this.listeners) {
            listener.didSetTileProvider(this, tileProvider);
        }
        log("Leaving didSetTileProvider");
    }

    /**
     * Updates the renderer viewport for the new floor. Used by MovinFloorChangedListener.
     *
     * @param tileProvider The MovinTileProvider that floor was changed for. In most cases this should be the current MovinTileProvider.
     * @param floor The new floor.
     */
    @Override
    public void floorChanged(MovinTileProvider tileProvider, double floor) {
        log("Entering floorChanged");
        // Forced, because a floor change alters what is drawn without moving the camera.
        this.updateRendererViewport(true);
        log("Leaving floorChanged");
    }

    /**
     * Used as listener for GoogleMaps onCameraMove.
     * This will update the current MovinCameraPosition and the renderer viewport when the camera changed.
     */
    @Override
    public void onCameraMove() {
        log("Entering onCameraMove");
        MovinCameraPosition oldPos = this.cameraPosition;
        MovinCameraPosition newPos = new MovinCameraPosition(this.googleMap.getCameraPosition());
        // Small changes are ignored: zoom within 0.001, bearing within 0.05 degrees, target within
        // 1e-5 degrees (about 1.1 m of latitude). Tilt is not compared.
        if (oldPos != null &&
                Math.abs(oldPos.zoom - newPos.zoom) <= 0.001 &&
                Math.abs(oldPos.bearing - newPos.bearing) <= 0.05 &&
                Math.abs(oldPos.target.latitude - newPos.target.latitude) <= 1e-5 &&
                Math.abs(oldPos.target.longitude - newPos.target.longitude) <= 1e-5) {
            // cameraPosition keeps the last accepted value, so slow drift accumulates until a
            // threshold is crossed.
            return;
        }

        this.cameraPosition = newPos;
        this.updateRendererViewport(false);
        log("Leaving onCameraMove");
    }

    /**
     * Used as listener for GoogleMaps onCameraMoveStarted.
     * Will update the internal "gesture" timer.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        log("Entering onCameraMoveStarted");
        // Only user gestures update the timestamp; API and animation moves still refresh the
        // viewport below.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            this.lastCameraChangeByGesture = TimingProvider.getInstance().getTime();
        }
        this.onCameraMove();
        log("Leaving onCameraMoveStarted");
    }

    protected void log(String message) {
        if (message != null)
            logger.debug(message);
    }
}
