// Stand-in for Google Maps for Android (not served by any registry here; a renderer and a device
// service). It keeps its camera and overlays and, after each camera move or change of tiles, asks
// every tile overlay's provider for the tiles in view on a background thread, then reports the
// map as loaded. It draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    static final float MAX_ZOOM = 21;
    private static final ExecutorService tileLoader = Executors.newSingleThreadExecutor();

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int width;
    private final int height;
    private final UiSettings uiSettings = new UiSettings();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    private final List<GroundOverlay> groundOverlays = new CopyOnWriteArrayList<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private volatile OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // The stand-in draws nothing, so these settings change nothing.
    public void setIndoorEnabled(boolean enabled) { }

    public void setBuildingsEnabled(boolean enabled) { }

    public void setMyLocationEnabled(boolean enabled) { }

    public void setMapType(int type) { }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    /**
     * Moves the camera at once; the move listeners hear of it on the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, width, height);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveStartedListener != null)
                    cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                if (cameraMoveListener != null)
                    cameraMoveListener.onCameraMove();
            }
        });
        loadTiles();
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /**
     * The callback is called once, on the main looper, when the tiles in view have been asked for.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null)
            loadTiles();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, new Runnable() {
            @Override
            public void run() {
                loadTiles();
            }
        });
        tileOverlays.add(overlay);
        loadTiles();
        return overlay;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(groundOverlays, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    /**
     * Asks every tile overlay for the tiles in view at the camera's zoom.
     */
    private void loadTiles() {
        final VisibleRegion region = getProjection().getVisibleRegion();
        final int zoom = Math.round(Math.max(0, Math.min(MAX_ZOOM, camera.zoom)));
        tileLoader.execute(new Runnable() {
            @Override
            public void run() {
                int tiles = 1 << zoom;
                int minX = tileIndex(Projection.worldX(region.farLeft.longitude), tiles);
                int maxX = tileIndex(Projection.worldX(region.farRight.longitude), tiles);
                int minY = tileIndex(Projection.worldY(region.farLeft.latitude), tiles);
                int maxY = tileIndex(Projection.worldY(region.nearLeft.latitude), tiles);
                for (TileOverlay overlay : tileOverlays)
                    overlay.loadTiles(minX, maxX, minY, maxY, zoom);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnMapLoadedCallback callback = mapLoadedCallback;
                        mapLoadedCallback = null;
                        if (callback != null)
                            callback.onMapLoaded();
                    }
                });
            }
        });
    }

    private static int tileIndex(double world, int tiles) {
        return (int) Math.max(0, Math.min(tiles - 1, Math.floor(world / 256 * tiles)));
    }
}
