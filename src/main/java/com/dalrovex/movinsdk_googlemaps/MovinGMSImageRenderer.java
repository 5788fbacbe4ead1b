/*
 * Shows one bitmap on a Google Map as a ground overlay and keeps it in step with the renderer's
 * settings and the camera. Setters store a value and call syncOverlay or updateOverlay.
 * syncOverlay decides whether an overlay should exist, starts loadImage for a missing bitmap, and
 * queues an add or removal through runOnMainThread, guarded by addPending and removePending.
 * updateOverlay then queues one property change for the existing overlay. Size in meters follows
 * from image pixels, metersPerPixel, zoom and latitude; bearing follows from the rotation style.
 * setMapFragment moves the renderer between the renderer managers of two fragments, and bounds or
 * floor changes go to the listener.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinTileStyleRotation;
import com.dalrovex.maps.MovinTileStyleScaling;
import com.dalrovex.movinsdk_googlemaps.structs.Point;
import com.dalrovex.movinsdk_googlemaps.structs.Size;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class MovinGMSImageRenderer {
    static final Logger logger = LoggerFactory.getLogger(MovinGMSImageRenderer.class);

    //region Configurable parameters
    private GeoLatLng position;
    /**
     * Together with bounds, this keys the renderer in the manager's spatial index (see
     * setMapFragment); setFloor reports a change through notifyListener with the old value.
     */
    private double floor;
    /**
     * Area the overlay's footprint must lie inside for it to be shown (see overlayFitsBounds);
     * while null, syncOverlay never wants an overlay.
     */
    private GeoShape bounds;

    /**
     * Scaled pins the size to fixedZoomLevel, so the size in meters stays fixed; any other value
     * uses the camera zoom, halving the size in meters for each zoom level the camera gains.
     */
    private MovinTileStyleScaling scaling;
    /**
     * Chooses how getOverlayBearing derives the overlay's bearing from bearing and the camera.
     */
    private MovinTileStyleRotation rotation;

    private float bearing;
    /**
     * Fractions of image width (x) and height (y) that sit at position; 0.5, 0.5 centers the image
     * on it.
     */
    private Point anchor;

    /**
     * Factor turning image pixels into meters before the division by 2^zoom; see getOverlaySize.
     */
    private float metersPerPixel;
    /**
     * Zoom used in place of the camera zoom when scaling is Scaled.
     */
    private float fixedZoomLevel;
    private float minZoomLevel;
    private float maxZoomLevel;

    /**
     * Kept within 0 to 1 by setOpacity; the overlay receives it as transparency 1 - opacity.
     */
    private float opacity;
    private float zIndex;
    private boolean clickable;

    private Object tag;
    //endregion

    //region Internal properties
    MovinSupportMapFragment mapFragment;

    /**
     * Last bitmap delivered by fetchImage; it is cleared when a load yields null or when the
     * queued removal runs.
     */
    Bitmap image;
    /**
     * A null descriptor makes syncOverlay and setEnabled call loadImage.
     */
    BitmapDescriptor imageDescriptor;
    /**
     * Descriptor last passed to overlay.setImage. It is compared by reference, so the same
     * descriptor is not set twice.
     */
    private BitmapDescriptor appliedImageDescriptor;

    /**
     * Last known image size, kept after image is cleared so getImageSize can still answer.
     */
    private Size cachedImageSize;

    MovinEntity entity;

    /**
     * Set to the fragment's renderer manager by setMapFragment and cleared when the renderer
     * leaves one.
     */
    ImageRendererListener listener;
    //endregion

    //region Rendering properties
    private boolean renderingSuspended;

    /**
     * Options the current overlay was built from; the ANCHOR update reads its anchor to decide
     * whether a rebuild is needed.
     */
    GroundOverlayOptions overlayOptions;
    /**
     * Fragment whose map holds the current overlay; it is compared with mapFragment to move the
     * overlay after setMapFragment.
     */
    MovinSupportMapFragment overlayMapFragment;
    /**
     * Created and removed only inside runnables given to runOnMainThread, while holding this
     * object's lock.
     */
    GroundOverlay overlay;

    /* @abstract Whether this renderer has been enabled by MovinGMSImageRendererManager or not. This does not have a public
    accessor and is essentially a status flag for whether the renderer should be visible on the map */
    boolean enabled;

    /**
     * Each flag is set under this object's lock when an add or removal is queued but has not yet
     * run. A newer opposite request clears the other flag, so the queued runnable finds it false
     * and does nothing.
     */
    volatile boolean addPending;
    volatile boolean removePending;
    //endregion

    MovinGMSImageRenderer() {
        metersPerPixel = 78206f;
        fixedZoomLevel = 18f;

        overlay = null;
        enabled = false;

        opacity = 1f;

        minZoomLevel = 15;
        maxZoomLevel = 100;

        // Centers the image on position by default.
        anchor = new Point(0.5f, 0.5f);
    }

    /* @abstract Reloads the image asynchronously while the renderer is enabled and rendering is not suspended */

    final void loadImage() {
        // Nothing is fetched for a renderer that is disabled or suspended; a later
        // setEnabled(true) or syncOverlay asks again.
        if (!enabled || renderingSuspended) return;

        this.fetchImage(new GetDataListener<Bitmap>() {
            public final void onGetData(Bitmap image, Exception error) {
                // The size matters because the overlay's bounds come from pixel size; with no
                // earlier image there is nothing to compare, so the flag stays false.
                boolean sizeChanged = false;

                if (image != null) {
                    if (MovinGMSImageRenderer.this.image != null) {
                        sizeChanged = MovinGMSImageRenderer.this.image.getWidth() != image.getWidth() || MovinGMSImageRenderer.this.image.getHeight() != image.getHeight();
                    }
                    MovinGMSImageRenderer.this.image = image;
                    MovinGMSImageRenderer.this.imageDescriptor = BitmapDescriptorFactory.fromBitmap(MovinGMSImageRenderer.this.image);

                    // Now that an image is present, syncOverlay may queue the add that was waiting
                    // for it.
                    syncOverlay();
                } else {
                    // A failed or empty load leaves imageDescriptor null, so the next
                    // setEnabled(true) tries again.
                    MovinGMSImageRenderer.this.image = null;
                    MovinGMSImageRenderer.this.imageDescriptor = null;
                }

                // An existing overlay receives the new image, and new bounds only when the pixel
                // size differs. For example, replacing 256x256 with 512x256 doubles the width in
                // meters.
                if (MovinGMSImageRenderer.this.overlay != null) {
                    updateOverlay(OverlayProperty.IMAGE);

                    if (sizeChanged) {
                        updateOverlay(OverlayProperty.GEOMETRY);
                    }
                }
            }
        });
    }

    /* @abstract Fetch the image given a listener callback. The base implementation always delivers a null image.*/

    void fetchImage(GetDataListener<Bitmap> listener) {
        listener.onGetData(null, null);
    }

    /**
     * Scaled renderers ignore the given zoom: with fixedZoomLevel 18, camera zoom 16 or 20 both
     * yield 18.
     */
    private float resolveZoom(float zoom) {
        return scaling == MovinTileStyleScaling.MovinTileStyleScalingScaled ? fixedZoomLevel : zoom;
    }

    /**
     * A NullPointerException from a missing fragment or camera position comes back as
     * WrappedException, which callers catch to treat the map as not ready.
     */
    float getCurrentZoom() throws WrappedException {
        try {
            return resolveZoom(mapFragment.getCameraPosition().zoom);
        } catch (NullPointerException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Refreshes only what depends on the camera: the size unless scaling is Scaled, and the
     * bearing unless rotation is Rotated, which uses the stored bearing alone.
     */
    void refreshOverlay() {
        if (scaling != MovinTileStyleScaling.MovinTileStyleScalingScaled) {
            updateOverlay(OverlayProperty.GEOMETRY);
        }
        if (rotation != MovinTileStyleRotation.MovinTileStyleRotationRotated) {
            updateOverlay(OverlayProperty.BEARING);
        }
    }

    //region Getters and Setters

    public MovinSupportMapFragment getMapFragment() {
        return mapFragment;
    }

    /**
     * Leaves the old fragment's manager before joining the new one. The field is assigned last,
     * and the MAP_FRAGMENT update then moves an existing overlay to the new map.
     */
    public void setMapFragment(MovinSupportMapFragment newMapFragment) {
        if (mapFragment == newMapFragment) return;

        if (mapFragment != null) {
            MovinGMSImageRendererManager sourceRendererManager = mapFragment.getImageRendererManager();

            // The listener is dropped first, so no change notification reaches the manager being
            // left; allRenderers is locked inside visibleRenderers.
            synchronized (sourceRendererManager.visibleRenderers) {
                listener = null;

                synchronized (sourceRendererManager.allRenderers) {
                    sourceRendererManager.allRenderers.remove(this);
                }

                sourceRendererManager.visibleRenderers.remove(this);

                // The spatial index entry is keyed by bounds and floor, so it is removed only when
                // bounds exist.
                GeoShape bounds = getBounds();
                if (bounds != null) {
                    sourceRendererManager.spatialIndex.remove(this, bounds, getFloor());
                }
            }
        }

        if (newMapFragment != null) {
            MovinGMSImageRendererManager rendererManager = newMapFragment.getImageRendererManager();

            synchronized (rendererManager.visibleRenderers) {
                listener = rendererManager;

                rendererManager.addRenderer(this);

                // The renderer is shown at once only when it is inside the viewport and the
                // manager holds fewer visible renderers than MovinSDK.getMaxEntitiesInViewport().
                // With a cap of 50 and 50 already visible, it joins disabled.
                if (rendererManager.isInViewport(this) && rendererManager.visibleRenderers.size() < MovinSDK.getMaxEntitiesInViewport()) {
                    rendererManager.visibleRenderers.add(this);
                    setEnabled(true);
                    refreshOverlay();
                } else {
                    setEnabled(false);
                }
            }
        }

        mapFragment = newMapFragment;
        synchronized(this)
        {
            updateOverlay(OverlayProperty.MAP_FRAGMENT);
        }
    }

    public GeoLatLng getPosition() {
        return position;
    }

    /**
     * Every updateOverlay first runs syncOverlay, so a new position can show or hide the overlay
     * when its footprint enters or leaves bounds.
     */
    public void setPosition(GeoLatLng newPosition) {
        position = newPosition;

        updateOverlay(OverlayProperty.GEOMETRY);
    }

    public double getFloor() {
        return floor;
    }

    public void setFloor(double newFloor) {
        double oldFloor = floor;
        // Equal floors are ignored; otherwise the listener gets the unchanged bounds with the old
        // floor.
        if (oldFloor != newFloor) {
            floor = newFloor;

            syncOverlay();

            notifyListener(bounds, oldFloor);
        }
    }

    public Bitmap getImage() {
        return image;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float newBearing) {
        bearing = newBearing;

        updateOverlay(OverlayProperty.BEARING);
    }

    public GeoShape getBounds() {
        return bounds;
    }

    public GeoShape getBoundsForSpatialDictionary() {
        return bounds;
    }

    /**
     * Null is ignored, so bounds cannot be cleared here. A new shape is applied only when it is
     * neither the same object as the old one nor equal to it.
     */
    public void setBounds(GeoShape newBounds) {
        if (newBounds == null)
            return;

        GeoShape oldBounds = bounds;
        if ((oldBounds != newBounds) && !newBounds.equals(oldBounds)) {
            bounds = newBounds;

            syncOverlay();

            // The listener receives the old and new bounds with the current floor.
            notifyListener(oldBounds, floor);
        }
    }

    public MovinTileStyleScaling getScaling() {
        return scaling;
    }

    public void setScaling(MovinTileStyleScaling newScaling) {
        scaling = newScaling;

        updateOverlay(OverlayProperty.GEOMETRY);
    }

    public MovinTileStyleRotation getRotation() {
        return rotation;
    }

    /**
     * Rotation affects both the bearing and the footprint test in overlayFitsBounds, so both
     * geometry and bearing are refreshed.
     */
    public void setRotation(MovinTileStyleRotation newRotation) {
        rotation = newRotation;

        updateOverlay(OverlayProperty.GEOMETRY);
        updateOverlay(OverlayProperty.BEARING);
    }

    public float getMetersPerPixel() {
        return metersPerPixel;
    }

    public void setMetersPerPixel(float newPixelSize) {
        metersPerPixel = newPixelSize;

        updateOverlay(OverlayProperty.GEOMETRY);
    }

    public float getFixedZoomLevel() {
        return fixedZoomLevel;
    }

    public void setFixedZoomLevel(float newZoomLevel) {
        fixedZoomLevel = newZoomLevel;

        // A scaled overlay's size in meters comes from the fixed zoom level.
        updateOverlay(OverlayProperty.GEOMETRY);
    }

    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(float newZoomLevel) {
        minZoomLevel = newZoomLevel;

        syncOverlay();
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(float newZoomLevel) {
        maxZoomLevel = newZoomLevel;

        syncOverlay();
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float newOpacity) {
        // Clamped to 0..1: -0.5 becomes 0 and 1.7 becomes 1.
        if (newOpacity < 0) {
            newOpacity = 0;
        }

        opacity = newOpacity > 1 ? 1 : newOpacity;

        updateOverlay(OverlayProperty.OPACITY);
    }

    public Point getAnchor() {
        return anchor;
    }

    public void setAnchor(Point newAnchor) {
        anchor = newAnchor;

        updateOverlay(OverlayProperty.ANCHOR);
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float newZIndex) {
        zIndex = newZIndex;

        updateOverlay(OverlayProperty.Z_INDEX);
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean isClickable) {
        clickable = isClickable;

        updateOverlay(OverlayProperty.CLICKABLE);
    }

    /**
     * True only when a bitmap is loaded and an overlay exists on the map; a queued add does not
     * count.
     */
    public boolean isVisible() {
        return image != null && overlay != null;
    }

    public Size getImageSize() {
        // Refreshes the cache from the current bitmap. With no bitmap, the last known size is
        // used, or null if none was ever loaded.
        if (image != null) {
            cachedImageSize = new Size(image.getWidth(), image.getHeight());
        }
        // A copy, since getOverlaySize scales the size it is given in place.
        return cachedImageSize == null ? null : new Size(cachedImageSize.getWidth(), cachedImageSize.getHeight());
    }

    /**
     * Size in meters for the given zoom, computed as metersPerPixel * pixels / 2^zoom *
     * cos(latitude). For example, 512 px at zoom 18 gives metersPerPixel * 512 / 262144 before the
     * latitude factor.
     */
    public Size getOverlaySize(float zoom) {
        double latitude = position.lat;
        // GeoUtility.M_180_PI is degrees per radian, so this is 1 / cos(latitude). Dividing by it
        // multiplies by cos(latitude), shrinking the overlay toward the poles. At 60° the ratio is
        // 2 and the size halves.
        double scaleRatio = 1 / Math.cos(latitude / GeoUtility.M_180_PI);

        Size size = getImageSize();
        if (size == null) {
            logger.warn("Size is null, returning null.");
            return null;
        }

        // Scaled renderers replace zoom with fixedZoomLevel here.
        double pow2z = Math.pow(2, resolveZoom(zoom));

        size.setWidth((metersPerPixel * (size.getWidth() / pow2z)) / scaleRatio);
        size.setHeight((metersPerPixel * (size.getHeight() / pow2z)) / scaleRatio);

        return size;
    }

    /**
     * Rotated returns the stored bearing, Horizontal follows the camera bearing, RotatedCanFlip
     * may add 180 degrees, and any other style gives 0.
     */
    public double getOverlayBearing() throws WrappedException {
        switch (rotation) {
            case MovinTileStyleRotationRotated:
                return bearing;
            case MovinTileStyleRotationHorizontal: {
                try {
                    return mapFragment.getCameraPosition().bearing;
                } catch (NullPointerException e) {
                    throw new WrappedException(e);
                }
            }
            case MovinTileStyleRotationRotatedCanFlip: {
                try {
                    float flip = 0;
                    // With bearing 30 the test range is 120 to -60; a camera bearing that
                    // isAngleBetween places inside it yields 210 instead of 30.
                    if (GeoUtility.isAngleBetween(mapFragment.getCameraPosition().bearing, bearing + 90, bearing - 90)) {
                        flip = 180;
                    }
                    return bearing + flip;
                } catch (NullPointerException e) {
                    throw new WrappedException(e);
                }
            }
            default:
                return 0;
        }
    }

    public MovinEntity getEntity() {
        return entity;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    //endregion

    //region Rendering getters and setters

    public synchronized boolean isRenderingSuspended() {
        return renderingSuspended;
    }

    /**
     * Only the flag changes: an existing overlay stays, and loadImage skips fetching while the
     * flag is set.
     */
    public synchronized void setRenderingSuspended(boolean isRenderingSuspended) {
        if (renderingSuspended == isRenderingSuspended) {
            return;
        }
        renderingSuspended = isRenderingSuspended;
    }

    //endregion

    //region Overlaying rendering

    final void setEnabled(boolean isEnabled) {
        // Enabling without a loaded image starts a load, whose callback runs syncOverlay; every
        // other case runs syncOverlay directly to add or remove the overlay.
        enabled = isEnabled;

        if (isEnabled && imageDescriptor == null) {
            loadImage();
        } else {
            syncOverlay();
        }
    }

    /**
     * The corners are offsets in meters from position. With anchor 0.5, 0.5 and a 20 by 10 meter
     * overlay, nw is offset by -5 and -10, and se by 5 and 10.
     */
    private LatLngBounds computeLatLngBounds() throws WrappedException {
        Size size = computeOverlaySize();

        GeoLatLng nw = GeoUtility.calculateOffset(position, -size.getHeight() * (1 - anchor.getY()), -size.getWidth() * anchor.getX());
        GeoLatLng se = GeoUtility.calculateOffset(position, size.getHeight() * anchor.getY(), size.getWidth() * (1 - anchor.getX()));

        return new LatLngBounds(
                new LatLng(nw.lat, nw.lng),
                new LatLng(se.lat, se.lng));
    }

    /**
     * Same formula as getOverlaySize, but with the camera zoom taken through getCurrentZoom. It
     * therefore throws WrappedException while the map is not ready, and returns null when no image
     * size is known.
     */
    private Size computeOverlaySize() throws WrappedException {
        double latitude = position.lat;
        double scaleRatio = 1 / Math.cos(latitude / GeoUtility.M_180_PI);

        Size size = getImageSize();
        if (size == null) {
            return null;
        }

        double pow2z = Math.pow(2, getCurrentZoom());

        size.setWidth((metersPerPixel * (size.getWidth() / pow2z)) / scaleRatio);
        size.setHeight((metersPerPixel * (size.getHeight() / pow2z)) / scaleRatio);

        return size;
    }

    /**
     * Builds the footprint polygon from position, size in meters and bearing, then asks whether
     * bounds contain all of it. Missing bounds, fragment or size, or a map that is not ready,
     * count as not fitting.
     */
    protected boolean overlayFitsBounds() {
        GeoShape bounds = getBounds();

        if (bounds == null || this.mapFragment == null) {
            return false;
        }

        double overlayBearing = 0;
        Size overlaySize = null;

        try {
            // getOverlayBearing is in degrees; normalizing it and dividing by degrees per radian
            // gives radians for createPolygon.
            overlayBearing = GeoUtility.normalizeAngle(getOverlayBearing()) / GeoUtility.M_180_PI;
            overlaySize = computeOverlaySize();
        } catch (WrappedException e) {
            logger.warn("MapFragment became null, map is not ready. Overlay does not fits bounds");
            logger.debug("Stacktrace: {} ", android.util.Log.getStackTraceString(e));
        }

        if (overlaySize == null) {
            return false;
        }

        GeoShape rendererBounds = GeoUtility.createPolygon(position, overlaySize.getWidth(), overlaySize.getHeight(), overlayBearing);
        return bounds.containsShape(rendererBounds);
    }

    /**
     * Gathers every overlay property at once to add a new overlay; a NullPointerException, such as
     * from a missing fragment, is rewrapped so callers catch a single type.
     */
    final GroundOverlayOptions buildOverlayOptions() throws WrappedException {
        try {
            return new GroundOverlayOptions()
                    .bearing((float) getOverlayBearing())
                    .anchor(anchor.getX(), anchor.getY())
                    .image(imageDescriptor)
                    .positionFromBounds(computeLatLngBounds())
                    .transparency(1 - opacity)
                    .zIndex(zIndex)
                    .clickable(clickable);
        } catch (NullPointerException e) {
            throw new WrappedException(e);
        }
    }

    // Returns true if the overlay has been added or changes are being applied to the overlay

    private boolean syncOverlay() {
        // An overlay should exist only when the renderer is enabled, attached to a fragment, and
        // its footprint fits bounds. The result tells updateOverlay whether a property change is
        // worth queuing.
        boolean fits = overlayFitsBounds();
        boolean shouldHaveOverlay = enabled && mapFragment != null && fits;
        boolean noImage = imageDescriptor == null;
        boolean haveOverlay = overlay != null;

        // With no image yet, the add waits for loadImage, whose callback calls syncOverlay again;
        // false is returned so no property update is queued meanwhile.
        if (shouldHaveOverlay && noImage) {
            loadImage();

            return false;
        }

        if (shouldHaveOverlay != haveOverlay) {
            if (shouldHaveOverlay) {
                synchronized (this) {
                    // A queued add, or an overlay added since haveOverlay was read, already covers
                    // this request.
                    if (addPending || overlay != null) {
                        return shouldHaveOverlay;
                    } else if (removePending) {
                        // Cancel a pending removal; with no overlay left, an add is queued too
                        removePending = false;
                    }

                    addPending = true;
                }

                // The add rechecks its state under the lock, since the fields may have changed
                // after it was queued.
                MovinSupportMapFragment.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MovinGMSImageRenderer.this) {
                            // If the fragment was detached since queuing, the add ends and clears
                            // its flag so a later sync can queue again.
                            if (mapFragment == null) {
                                addPending = false;
                                return;
                            }

                            // Cleared by a removal requested after this add was queued.
                            if (!addPending) {
                                return;
                            }
                            try {
                                  overlayOptions = buildOverlayOptions();

                                 overlay = mapFragment.getGoogleMap().addGroundOverlay(overlayOptions);
                            } catch (NullPointerException | WrappedException ex) {
                                logger.warn("MapFragment became null, map is not ready");
                                logger.debug("Stacktrace: {} ", android.util.Log.getStackTraceString(ex));
                                // Clearing the flag lets the next sync queue the add again.
                                addPending = false;
                                return;
                            }
                            // Records which fragment holds the overlay and tags the overlay with
                            // this renderer.
                            overlayMapFragment = mapFragment;
                            overlay.setTag(MovinGMSImageRenderer.this);

                            addPending = false;
                        }
                    }
                });
            } else {
                synchronized (this) {
                    // A removal already queued covers this request.
                    if (removePending) {
                        return shouldHaveOverlay;
                    } else if (addPending) {
                        // Cancel a pending add
                        addPending = false;
                    }

                    removePending = true;
                }

                MovinSupportMapFragment.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MovinGMSImageRenderer.this) {
                            // Cleared by an add requested after this removal was queued.
                            if (!removePending) {
                                return;
                            }

                            if (overlay != null) {
                                overlay.remove();
                                overlay = null;
                                overlayOptions = null;
                                overlayMapFragment = null;
                            }
                            // The bitmap is dropped too, so the next setEnabled(true) calls
                            // loadImage because imageDescriptor is null.
                            image = null;
                            imageDescriptor = null;

                            removePending = false;
                        }
                    }
                });
            }
        }

        return shouldHaveOverlay;
    }

    /**
     * property is one of the OverlayProperty constants. Nothing is queued when syncOverlay reports
     * that no overlay should exist or that the image is still loading. Each case compares the
     * overlay's current value and sets it only when different.
     */
    protected void updateOverlay(final int property) {
        if (!syncOverlay()) {
            return;
        }

        MovinSupportMapFragment.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MovinGMSImageRenderer.this) {
                    // An add may still be queued, or a removal may have run; with no overlay there
                    // is nothing to change.
                    if (overlay == null) {
                        return;
                    }

                    switch (property) {
                        case OverlayProperty.GEOMETRY: {
                            LatLngBounds positionFromBounds = null;
                            try {
                                positionFromBounds = computeLatLngBounds();
                            } catch (WrappedException e) {
                                logger.warn("MapFragment became null, map is not ready");
                                logger.debug("Stacktrace: {} ", android.util.Log.getStackTraceString(e));
                                break;
                            }
                            // Compares the overlay's bounds with the freshly computed ones, so an
                            // unchanged footprint is not set again.
                            if(!overlay.getBounds().equals(positionFromBounds))
                            {
                                overlay.setPositionFromBounds(positionFromBounds);
                            }
                        }
                        break;
                        case OverlayProperty.BEARING: {
                            double nBearing;
                            try {
                                nBearing = getOverlayBearing();
                            } catch (WrappedException e) {
                                logger.warn("MapFragment became null, map is not ready");
                                logger.debug("Stacktrace: {} ", android.util.Log.getStackTraceString(e));
                                break;
                            }
                            if (overlay.getBearing() != (float) nBearing) {
                                overlay.setBearing((float) nBearing);
                            }
                            break;
                        }
                        case OverlayProperty.ANCHOR: {
                            // The anchor is applied only through GroundOverlayOptions here, so a
                            // changed anchor removes the overlay and adds a new one built from all
                            // current settings.
                            if (overlayOptions.getAnchorU() != anchor.getX() || overlayOptions.getAnchorV() != anchor.getY()) {
                                if (overlay != null) {
                                    overlay.remove();
                                    overlay = null;
                                }
                                try {
                                    overlayOptions = buildOverlayOptions();
                                    overlayMapFragment = mapFragment;
                                    overlay = mapFragment.getGoogleMap().addGroundOverlay(overlayOptions);
                                    overlay.setTag(MovinGMSImageRenderer.this);
                                } catch (NullPointerException | WrappedException ex) {
                                    logger.warn("MapFragment became null, map is not ready ({})",
                                            ex.getLocalizedMessage());
                                    logger.debug("Stacktrace: {} ", android.util.Log.getStackTraceString(ex));
                                }
                            }
                        }
                        break;
                        case OverlayProperty.MAP_FRAGMENT:
                            // An overlay on another fragment's map is removed and rebuilt on the
                            // new fragment's map; a failure leaves overlay null.
                            if (overlayMapFragment != mapFragment) {
                                overlay.remove();
                                overlay = null;
                                try {
                                    overlayOptions = buildOverlayOptions();
                                    overlayMapFragment = mapFragment;
                                    overlay = mapFragment.getGoogleMap().addGroundOverlay(overlayOptions);
                                    overlay.setTag(MovinGMSImageRenderer.this);
                                } catch (NullPointerException | WrappedException ex) {
                                    logger.warn("MapFragment became null, map is not ready. ({})",
                                            ex.getLocalizedMessage());
                                    logger.debug("Stacktrace: {} ", android.util.Log.getStackTraceString(ex));
                                }
                            }
                            break;
                        case OverlayProperty.OPACITY:
                            // Transparency is the inverse of opacity: opacity 0.25 is sent as
                            // 0.75.
                            if (overlay.getTransparency() != 1 - opacity) {
                                overlay.setTransparency(1 - opacity);
                            }
                            break;
                        case OverlayProperty.Z_INDEX:
                            if (overlay.getZIndex() != zIndex) {
                                overlay.setZIndex(zIndex);
                            }
                            break;
                        case OverlayProperty.IMAGE:
                            // Reference comparison: a new descriptor from loadImage is always set,
                            // while a repeated request with the same one is skipped.
                            if (appliedImageDescriptor != imageDescriptor) {
                                appliedImageDescriptor = imageDescriptor;

                                overlay.setImage(imageDescriptor);
                            }
                            break;
                        case OverlayProperty.CLICKABLE:
                            if (overlay.isClickable() != clickable) {
                                overlay.setClickable(clickable);
                            }
                            break;
                    }
                }
            }
        });
    }

    //endregion

    private void notifyListener(GeoShape oldBounds, double oldFloor) {
        // Read once into a local so that setMapFragment clearing the field cannot null it between
        // the check and the call.
        ImageRendererListener listener = this.listener;

        if (listener != null) {
            // The listener receives the old bounds and floor together with the current ones.
            listener.imageRendererChanged(this, oldBounds, oldFloor, bounds, floor);
        }
    }

}
