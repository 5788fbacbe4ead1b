/*
 * Read-only holder pairing a known MovinBeacon with one ranging of it: signal strength, estimated
 * distance and proximity, plus the identifier and the raw scan result they came from.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinBeacon;

public class MovinRangedBeacon {
    private BeaconIdentifier beaconIdentifier;
    private int rssi;
    private double distance;
    private BeaconProximity proximity;
    private MovinBeacon beacon;
    private MovinScanResult rawScanResult;

    /**
     * Stores the arguments as given, with no checks, so any object reference may be null.
     */
    public MovinRangedBeacon(MovinBeacon beacon, double distance, int rssi, BeaconProximity proximity, BeaconIdentifier beaconIdentifier, MovinScanResult rawScanResult) {
        this.beacon = beacon;
        this.distance = distance;
        this.rssi = rssi;
        this.proximity = proximity;
        this.beaconIdentifier = beaconIdentifier;
        this.rawScanResult = rawScanResult;
    }

    public BeaconIdentifier getBeaconIdentifier() {
        return beaconIdentifier;
    }

    public BeaconProximity getProximity() {
        return proximity;
    }

    public int getRssi() {
        return rssi;
    }

    public double getDistance() {
        return distance;
    }

    public MovinBeacon getBeacon() {
        return beacon;
    }

    public MovinScanResult getRawScanResult() {
        return rawScanResult;
    }
}
