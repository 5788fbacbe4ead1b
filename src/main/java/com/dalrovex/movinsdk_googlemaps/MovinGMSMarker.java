/*
 * Places a caller-supplied bitmap on the map as an image overlay. Its footprint is a polygon
 * around the position, rotated by the overlay bearing and sized by getOverlaySize at a zoom level.
 * setImage stores the bitmap, sets the inherited bounds at the current camera zoom and reloads;
 * fetchImage then returns that same bitmap. getBounds recomputes the footprint at the camera zoom
 * on each call, getBoundsForSpatialDictionary computes it at the minimum zoom level, and outside
 * calls to setBounds only log an error.
 */
package com.dalrovex.movinsdk_googlemaps;

import android.graphics.Bitmap;
import android.util.Log;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinTileStyleScaling;
import com.dalrovex.movinsdk_googlemaps.structs.MovinCameraPosition;
import com.dalrovex.movinsdk_googlemaps.structs.Size;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class MovinGMSMarker extends MovinGMSImageRenderer {

    private static final Logger logger = LoggerFactory.getLogger(MovinGMSMarker.class);

    private Bitmap image;
    private double imageScale = 1.0;

    public MovinGMSMarker(final MovinSupportMapFragment mapFragment, final GeoLatLng position, final double floor, final float bearing) {
        setMapFragment(mapFragment);
        setPosition(position);
        setFloor(floor);
        setBearing(bearing);
    }

    public double getImageScale() {
        return imageScale;
    }

    public void setImageScale(double scale) {
        // Scales are clamped to at least 0.001, so 0 or a negative value becomes 0.001. An
        // unchanged scale triggers no overlay update.
        if (scale < 0.001) {
            scale = 0.001;
        }
        if (imageScale == scale) return;
        imageScale = scale;
        updateOverlay(OverlayProperty.Size);
    }

    @Override
    public Bitmap getImage() {
        return image;
    }

    public void setImage(final Bitmap image) {
        this.image = image;
        // Calls the inherited setBounds directly because the override only logs. The bounds are
        // null while no image, map fragment or camera position is available.
        super.setBounds(computeLatLngBounds());
        loadImage();
    }

    @Override
    public GeoShape getBoundsForSpatialDictionary() {
        try {
            // A negative value falls back to the layer's minimum, or 0 without a layer.
            float minZoom = getMinZoomLevel();
            if (minZoom < 0 && getMapFragment().getMovinMapLayer() != null){
                minZoom = getMapFragment().getMovinMapLayer().getMinZoomLevel();
            } else if (minZoom < 0) {
                minZoom = 0;
            }

            return computeBoundsAtZoom(minZoom);
        } catch (NullPointerException ex) {
            logger.warn("MapFragment became null, map is not ready");
            logger.debug("Stacktrace: {} ", Log.getStackTraceString(ex));
            return null;
        }
    }

    @Override
    public GeoShape getBounds() {
        return computeLatLngBounds();
    }

    @Override
    public Size getImageSize() {
        if (image == null) {
            return null;
        }
        // Pixel size times the scale, e.g. a 200x100 bitmap at 0.5 reports 100x50.
        return new Size(image.getWidth() * imageScale, image.getHeight() * imageScale);
    }

    @Override
    public void setBounds(final GeoShape bounds) {
        // Bounds are decided by setImage.
        logger.error("setBounds() should not be reached!");
    }

    @Override
    final void refreshOverlay() {
        super.refreshOverlay();
        // Outside scaled mode, the stored bounds are recomputed at the current camera zoom on
        // every refresh; in scaled mode they stay as last set.
        if (getScaling() != MovinTileStyleScaling.MovinTileStyleScalingScaled) {
            super.setBounds(computeLatLngBounds());
        }
    }

    @Override
    final void fetchImage(final GetDataListener<Bitmap> listener) {
        listener.onGetData(image, null);
    }

    private GeoShape computeBoundsAtZoom(float zoom) {
        if (image == null) {
            return null;
        }

        try {
            final double angle = GeoUtility.normalizeAngle(getOverlayBearing()) / GeoUtility.M_180_PI;
            final Size size = getOverlaySize(zoom);

            return GeoUtility.createPolygon(getPosition(), size.getWidth(), size.getHeight(), angle);
        }catch (WrappedException ex) {
            logger.warn("MapFragment became null, map is not ready");
            logger.debug("Stacktrace: {} ", Log.getStackTraceString(ex));
            return null;
        }
    }

    private GeoShape computeLatLngBounds() {
        final MovinSupportMapFragment mapFragment = getMapFragment();
        if (mapFragment == null) {
            return null;
        }

        MovinCameraPosition cameraPosition = mapFragment.getCameraPosition();
        if(cameraPosition == null) {
            return null;
        }

        return computeBoundsAtZoom(cameraPosition.zoom);
    }

    @Override
    protected boolean overlayFitsBounds() {
        return true;
    }
}
