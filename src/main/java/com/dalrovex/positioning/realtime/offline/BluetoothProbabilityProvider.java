/*
 * Turns each beacon scan into a set of per-beacon probability providers whose probabilities are
 * summed. It listens to the scanner while started. On every scan that arrives while unlocked, it
 * rebuilds its children under the shared lock and flags that new probabilities exist, and
 * hasNewProbabilities hands that flag out once.
 */
package com.dalrovex.positioning.realtime.offline;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.List;

public class BluetoothProbabilityProvider extends CompositeProbabilityProvider<BeaconProbabilityProvider> implements MovinBeaconScannerListener {

    private static Logger logger = LoggerFactory.getLogger(BluetoothProbabilityProvider.class);

    private MovinMap map;
    private MovinBeaconScanner scanner;
    private PositioningDatabase database;

    private boolean newProbabilities = false;

    BluetoothProbabilityProvider(MovinMap map, MovinBeaconScanner scanner, PositioningDatabase database) {
        // Sum merge: with two beacons giving 0.2 and 0.3 at a point, getProbability returns 0.5;
        // with no beacons it returns 1.0.
        super(new IProbabilityMergeFunction() {
            public final double operate(double first, double second) {
                return first + second;
            }
        });

        this.map = map;
        this.scanner = scanner;
        this.database = database;
    }

    public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> rangedBeacons) {
        // Scans that arrive while the tree is locked are dropped, not queued. The synchronized
        // block on getLock() needs setLock to have been called with a non-null object first.
        if (super.isLocked()) {
            logger.debug("Merger is locked, ignoring {} scan results", rangedBeacons.size());
        } else {
            synchronized (super.getLock()) {
                super.clearChildren();
                logger.debug("Processing {} scan results", rangedBeacons.size());
                for (MovinRangedBeacon rangedBeacon : rangedBeacons) {

                    BeaconIdentifier id = rangedBeacon.getBeaconIdentifier();
                    double rssi = rangedBeacon.getRssi();

                    // A beacon is kept only if its map beacon exists and is marked isPositioning,
                    // its RSSI is nonzero, its distance is non-negative and the database knows its
                    // identifier; shuffled beacons are looked up by the beacon's own identifier
                    // instead of the ranged one.
                    if (rangedBeacon.getBeacon() == null || !rangedBeacon.getBeacon().getProperties().optBoolean("isPositioning")) continue;

                    if (rssi == 0 || rangedBeacon.getDistance() < 0) continue;

                    if (rangedBeacon.getBeacon().isShuffled()) {
                        id = rangedBeacon.getBeacon().getIdentifier();
                    }

                    if (database.isBeaconKnown(id)) {
                        super.addChild(new BeaconProbabilityProvider(map, id, rssi, database));
                    }
                }

                // False when no beacon passed the filters, so an empty scan does not count as new
                // data.
                newProbabilities = super.getChildren().size() > 0;
            }
        }
    }

    @Override
    public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon closestBeacon) {
        // intentionally left empty
    }

    /**
     * Never accepts a nearest beacon.
     * @param scanner is the scanner which is checked.
     * @param closestBeacon is the closest beacon recognized by the scanner.
     * @return always false.
     */
    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon closestBeacon) {
        return false;
    }

    @Override
    public boolean hasNewProbabilities() {
        // Read-and-reset: each time the flag is set, it is reported as new only once.
        boolean result = newProbabilities;
        newProbabilities = false;
        return result;
    }

    @Override
    public void onStart() {
        logger.debug("Bluetooth probability provider will start.");
        scanner.start(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        logger.debug("Bluetooth probability provider will stop.");
        scanner.stop(this);
        super.onStop();
    }
}
