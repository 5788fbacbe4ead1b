package com.dalrovex.positioning.realtime.offline;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.realtime.offline.database.ImageSurface;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.positioning.realtime.offline.database.SurfaceMetaData;
import com.dalrovex.positioning.realtime.offline.database.SurfaceType;

/**
 * The probability of one beacon's measured rssi at a place: a normal distribution around the rssi
 * that the beacon's surface in the positioning database expects there.
 */
public class BeaconProbabilityProvider implements IProbabilityProvider {
    private static final double RSSI_DEVIATION = 6;

    private BeaconIdentifier beacon;
    private double rssi;
    private PositioningDatabase database;

    public BeaconProbabilityProvider(MovinMap map, BeaconIdentifier beacon, double rssi, PositioningDatabase database) {
        this.beacon = beacon;
        this.rssi = rssi;
        this.database = database;
    }

    @Override
    public boolean hasNewProbabilities() {
        return true;
    }

    /**
     * 0 while the beacon has no surface on the floor, or its surface is not loaded yet.
     */
    @Override
    public double getProbability(double floor, double x, double y) {
        SurfaceMetaData data = database.getSurface(beacon, SurfaceType.Rssi, floor);
        ImageSurface surface = data != null ? data.getImageSurface() : null;
        if (surface == null)
            return 0;
        double difference = rssi - surface.valueAt(x, y);
        return Math.exp(-difference * difference / (2 * RSSI_DEVIATION * RSSI_DEVIATION));
    }
}
