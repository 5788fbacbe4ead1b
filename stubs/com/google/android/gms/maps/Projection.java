// Stand-in for Google Maps for Android (not served by any registry here): the Web Mercator
// projection of a GoogleMap's camera onto its viewport, north up.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** x in world pixels at zoom 0, where the world is 256 pixels wide. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static double longitude(double worldX) {
        return worldX / 256 * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / 256))));
    }

    /**
     * Tilt and bearing are ignored here, so the region is always an upright rectangle; Google Maps
     * turns and tilts it with the camera.
     */
    public VisibleRegion getVisibleRegion() {
        double scale = Math.pow(2, camera.zoom);
        double centerX = worldX(camera.target.longitude), centerY = worldY(camera.target.latitude);
        double halfWidth = width / 2.0 / scale, halfHeight = height / 2.0 / scale;
        LatLng farLeft = new LatLng(latitude(centerY - halfHeight), longitude(centerX - halfWidth));
        LatLng farRight = new LatLng(latitude(centerY - halfHeight), longitude(centerX + halfWidth));
        LatLng nearLeft = new LatLng(latitude(centerY + halfHeight), longitude(centerX - halfWidth));
        LatLng nearRight = new LatLng(latitude(centerY + halfHeight), longitude(centerX + halfWidth));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
