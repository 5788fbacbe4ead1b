package com.dalrovex.maps;

public interface MovinFloorChangedListener {
    void floorChanged(MovinTileProvider provider, double floor);
}
