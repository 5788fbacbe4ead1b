// Stand-in for Google Maps for Android (not served by any registry here): a ground overlay keeps
// what it was given and leaves its map's list when removed.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Values are only stored in fields. The Maps SDK overlay draws on the map, but nothing is drawn
 * here, so setImage, setBearing, setTransparency and setZIndex change nothing on screen.
 */
public final class GroundOverlay {
    private final List<GroundOverlay> mapOverlays;
    private float bearing;
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private float transparency;
    private float zIndex;
    private boolean clickable;
    private Object tag;

    public GroundOverlay(List<GroundOverlay> mapOverlays, GroundOverlayOptions options) {
        this.mapOverlays = mapOverlays;
        this.bearing = options.bearing;
        this.image = options.image;
        this.bounds = options.bounds;
        this.transparency = options.transparency;
        this.zIndex = options.zIndex;
        this.clickable = options.clickable;
    }

    public void remove() {
        mapOverlays.remove(this);
    }

    public LatLngBounds getBounds() { return bounds; }

    public void setPositionFromBounds(LatLngBounds bounds) { this.bounds = bounds; }

    public float getBearing() { return bearing; }

    public void setBearing(float bearing) { this.bearing = bearing; }

    public float getTransparency() { return transparency; }

    public void setTransparency(float transparency) { this.transparency = transparency; }

    public float getZIndex() { return zIndex; }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    public void setImage(BitmapDescriptor image) { this.image = image; }

    public boolean isClickable() { return clickable; }

    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }
}
