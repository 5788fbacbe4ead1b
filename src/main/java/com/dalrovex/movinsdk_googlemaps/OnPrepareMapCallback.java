package com.dalrovex.movinsdk_googlemaps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * A map ready callback that also hears of the map before its tiles load.
 */
public interface OnPrepareMapCallback extends OnMapReadyCallback {
    void onPrepareMap(GoogleMap map);
}
