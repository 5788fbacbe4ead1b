/*
 * Callback for image renderer changes, giving the old and new shape and zoom.
 */
package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.geojson.GeoShape;

/* package-private */ interface ImageRendererListener {
    void imageRendererChanged(MovinGMSImageRenderer imageRenderer, GeoShape oldAabb, double oldZoom, GeoShape newAabb, double newZoom);
}
