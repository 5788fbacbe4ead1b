/*
 * Receives the beacons a scanner has ranged and any change of its nearest beacon, and answers
 * whether a beacon may count as nearest.
 */
package com.dalrovex.scanner;

import java.util.List;

public interface MovinBeaconScannerListener {
    void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> beacons);

    void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon);

    boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon beacon);
}
