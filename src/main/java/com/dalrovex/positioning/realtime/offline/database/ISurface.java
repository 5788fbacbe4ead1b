package com.dalrovex.positioning.realtime.offline.database;

public interface ISurface {
    double valueAt(double x, double y);

    int byteSize();
}
