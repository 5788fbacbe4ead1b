package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinMapLayer;
import com.dalrovex.maps.MovinMapStyle;
import com.dalrovex.maps.MovinTileProvider;

public interface MovinGMSMapFragmentListener {
    void didSetMap(MovinSupportMapFragment mapFragment, MovinMap map);

    void didSetMapLayer(MovinSupportMapFragment mapFragment, MovinMapLayer mapLayer);

    void didSetMapStyle(MovinSupportMapFragment mapFragment, MovinMapStyle mapStyle);

    void didSetTileProvider(MovinSupportMapFragment mapFragment, MovinTileProvider tileProvider);
}
