/*
 * Holds one parsed beacon advertisement: identifier, RSSI, transmit power, estimated distance,
 * capture time and device address, set once in the constructor, plus package-visible extras that
 * RawScanData fills in afterwards when the advertisement carries manufacturer data.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.BeaconIdentifier;

public class MovinScanResult {
    private BeaconIdentifier beaconIdentifier;
    private int rssi;
    private byte txPower;
    private double distance;
    /**
     * RawScanData takes this from TimingProvider at parse time, not from the radio.
     */
    private long timestamp;
    private String address;

    public MovinScanResult(BeaconIdentifier beaconIdentifier, int rssi, byte txPower, double distance, long timestamp, String address) {
        this.beaconIdentifier = beaconIdentifier;
        this.rssi = rssi;
        this.txPower = txPower;
        this.distance = distance;
        this.timestamp = timestamp;
        this.address = address;
    }

    public BeaconIdentifier getBeaconIdentifier() {
        return beaconIdentifier;
    }

    public int getRssi() {
        return rssi;
    }

    public byte getTxPower() {
        return txPower;
    }

    public double getDistance() {
        return distance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Extras start as no manufacturer data, manufacturer "unknown", null code and version and
     * battery 0; code in this package writes them directly, not through the constructor.
     */
    boolean hasManufacturerData = false;

    String manufacturer = "unknown";
    String beaconCode;
    String firmwareVersion;
    int batteryLevel;
    BeaconProximity proximity = BeaconProximity.UNKNOWN;
    int scanResultCount = 1;

    public boolean hasManufacturerData() {
        return hasManufacturerData;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getBeaconCode() {
        return beaconCode;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public BeaconProximity getProximity() {
        return proximity;
    }

    public int getScanResultCount() {
        return scanResultCount;
    }


}
