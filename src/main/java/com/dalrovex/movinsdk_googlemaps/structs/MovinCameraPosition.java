package com.dalrovex.movinsdk_googlemaps.structs;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A copy of the map's camera position.
 */
public class MovinCameraPosition {
    public LatLng target;
    public float zoom;
    public float bearing;

    public MovinCameraPosition(CameraPosition cameraPosition) {
        this.target = cameraPosition.target;
        this.zoom = cameraPosition.zoom;
        this.bearing = cameraPosition.bearing;
    }
}
