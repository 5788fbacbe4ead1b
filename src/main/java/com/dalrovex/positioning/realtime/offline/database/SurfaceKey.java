/*
 * Identifies a surface by beacon, surface type and floor so it can key SurfaceCache's map. equals
 * and hashCode use the same three fields, hashing floor from its bit pattern the way
 * Double.hashCode does, so equal keys always share a hash.
 */
package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/**
 * @exclude
 */
class SurfaceKey {
    BeaconIdentifier beacon;
    SurfaceType surfaceType;
    double floor;

    private static final Logger logger = LoggerFactory.getLogger(SurfaceKey.class);

    SurfaceKey(BeaconIdentifier beacon, SurfaceType surfaceType,
               double floor) {
        this.beacon = beacon;
        this.surfaceType = surfaceType;
        this.floor = floor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SurfaceKey that = (SurfaceKey) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the bit-pattern hash below.
        if (Double.compare(that.floor, floor) != 0) return false;
        if (!beacon.equals(that.beacon)) return false;
        return surfaceType == that.surfaceType;
    }

    @Override
    public int hashCode() {
        int result = beacon.hashCode();
        result = 31 * result + surfaceType.hashCode();
        long temp = Double.doubleToLongBits(floor);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
