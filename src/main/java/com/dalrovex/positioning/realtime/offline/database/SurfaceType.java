package com.dalrovex.positioning.realtime.offline.database;

public enum SurfaceType {
    Rssi,
    Density
}
