// Stand-in for Google Maps for Android (not served by any registry here): a camera move that
// GoogleMap.moveCamera applies to its viewport.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLngBounds bounds;
    private final int padding;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, LatLng target, float zoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, zoom, current.tilt, current.bearing);
        double west = Projection.worldX(bounds.southwest.longitude), east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude), south = Projection.worldY(bounds.southwest.latitude);
        double zoomX = Math.log(Math.max(1, width - 2 * padding) / Math.max(east - west, 1e-12)) / Math.log(2);
        double zoomY = Math.log(Math.max(1, height - 2 * padding) / Math.max(south - north, 1e-12)) / Math.log(2);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        // Tilt and bearing are kept from the current camera here, unlike Google Maps, whose bounds
        // update sets both to zero.
        return new CameraPosition(center, (float) Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)), current.tilt, current.bearing);
    }
}
