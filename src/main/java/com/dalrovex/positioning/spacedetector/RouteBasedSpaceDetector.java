/*
 * Detects each listener's current space from beacon scans and rejects changes that could not
 * plausibly have been walked. Each scan is reordered so the listener's last beacon comes first,
 * and usable beacons are tried in order. A first space or an unchanged space is taken at once. A
 * change is taken only if enough time has passed, or if a route from CustomRouter can be walked at
 * walkSpeed within the elapsed time. Per-listener maps, kept by updateSpace, hold the last beacon,
 * position, change time, first-seen time and a pending-exit flag. Initialization also downloads
 * navigation nodes, which the router needs.
 */
package com.dalrovex.positioning.spacedetector;

import androidx.annotation.NonNull;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinBeacon;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.positioning.MovinSpaceDetectorListener;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RouteBasedSpaceDetector extends BaseSpaceDetector implements MovinBeaconScannerListener {
    private static final Logger logger = LoggerFactory.getLogger(RouteBasedSpaceDetector.class);
    private MovinBeaconScanner beaconScanner;
    private CustomRouter router;
    private Map<MovinSpaceDetectorListener, Long> lastChangeTimes = new HashMap<>();
    private Map<MovinSpaceDetectorListener, FloorPosition> lastPositions = new HashMap<>();
    private Map<MovinSpaceDetectorListener, MovinBeacon> lastBeacons = new HashMap<>();
    /**
     * Set once, at the first non-null space. Its gap to the last change time caps how long changes
     * can be held back.
     */
    private Map<MovinSpaceDetectorListener, Long> firstSeenTimes = new HashMap<>();
    /**
     * True after a null space was reported, so the next non-null space is sent again even if it
     * equals the stored one.
     */
    private Map<MovinSpaceDetectorListener, Boolean> pendingExits = new HashMap<>();
    /**
     * Distance per second, because elapsed milliseconds are divided by 1000 before multiplying.
     */
    private double walkSpeed;
    double nearbyRange;

    public RouteBasedSpaceDetector(MovinMap map, MovinBeaconScanner beaconScanner, double walkSpeed, double nearbyRange) {
        super(map);
        this.beaconScanner = beaconScanner;
        this.beaconScanner.addMap(map, null);
        this.walkSpeed = walkSpeed;
        this.nearbyRange = nearbyRange;
    }

    @Override
    protected void onStart() {
        this.beaconScanner.start(this);
    }

    @Override
    protected void onStop() {
        this.beaconScanner.stop(this);
    }

    @Override
    protected void loadCustomResources(@NonNull final SuccessListener listener) {
        // The router is created only after the nodes download, so it exists before onStart starts
        // scanning.
        this.map.downloadNavigationNodes(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if(success) {
                    RouteBasedSpaceDetector.this.router = new CustomRouter(RouteBasedSpaceDetector.this.map);
                    RouteBasedSpaceDetector.super.loadCustomResources(listener);
                } else {
                    listener.onResult(false, e);
                }
            }
        });
    }

    @Override
    public boolean isValidNearestBeacon(MovinBeaconScanner beaconScanner, MovinRangedBeacon rangedBeacon) {
        // Beacons without a position are skipped, because evaluateBeacons reads that position.
        return rangedBeacon.getBeacon() != null && rangedBeacon.getBeacon().getPosition() != null;
    }

    @Override
    public void didRangeBeacons(MovinBeaconScanner beaconScanner, List<MovinRangedBeacon> results) {
        for(MovinSpaceDetectorListener listener : this.listeners) {
            // Prioritize the last seen beacon
            MovinBeacon lastBeacon = this.lastBeacons.get(listener);
            List<MovinRangedBeacon> useResults;
            if(lastBeacon == null) {
                useResults = results;
            } else {
                // Copy the list because it should be read-only
                useResults = new ArrayList<>(results);
                // Puts lastBeacon first. All other pairs compare equal, and Collections.sort is
                // stable, so [A, B, last, C] becomes [last, A, B, C].
                Collections.sort(useResults, new Comparator<MovinRangedBeacon>() {
                    @Override
                    public int compare(MovinRangedBeacon lhs, MovinRangedBeacon rhs) {
                        // +1: lhs is bigger / further away
                        if(lhs.getBeacon() == lastBeacon && rhs.getBeacon() != lastBeacon)
                            return -1;
                        if(lhs.getBeacon() == rhs.getBeacon())
                            return 0;
                        if(rhs.getBeacon() == lastBeacon && lhs.getBeacon() != lastBeacon) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }

            evaluateBeacons(useResults, listener);
        }
    }

    private void evaluateBeacons(List<MovinRangedBeacon> results, MovinSpaceDetectorListener listener) {
        logger.debug("\r\n\r\nNew scan results!!!! {}", results.size());
        // Becomes false once a different space was rejected in this scan
        boolean foundLocation = true;
        for (MovinRangedBeacon item : results) {
            if (isValidNearestBeacon(this.beaconScanner, item)) {
                FloorPosition targetPos;
                if(item.getBeacon().getProperties().optString("tag", "").equalsIgnoreCase("STAIRCASE")) {
                    // Coming from a higher floor, a staircase beacon counts as one floor up
                    FloorPosition origin = lastPositions.get(listener);
                    // Example: last position on floor 2 and a staircase beacon on floor 1 give
                    // target floor 2.
                    if(origin != null && origin.floor > item.getBeacon().getPosition().floor) {
                        targetPos = new FloorPosition(item.getBeacon().getPosition().floor + 1, item.getBeacon().getPosition().position);
                    } else {
                        targetPos = item.getBeacon().getPosition();
                    }
                } else {
                    targetPos = item.getBeacon().getPosition();
                }

                List<MovinEntity> newEntities = this.map.getEntitiesInShape(targetPos.position, targetPos.floor);


                // Choose the first valid space at this position
                MovinEntity toUse = null;
                // toUse stays null if no entity here is a valid space.
                for (MovinEntity entity : newEntities) {
                    if (listener.isValidSpace(entity)) {
                        toUse = entity;
                        break;
                    }
                }

                // Taken when a space is held and the new one differs, including a null toUse. Both
                // time maps have entries, because updateSpace fills them whenever it stores a
                // space.
                if (this.spacePerListener.get(listener) != null && this.spacePerListener.get(listener) != toUse) {
                    // Example: first seen at 0 s, last change at 40 s, now 46 s gives maxTime 6
                    // and maxTimeCert min(40, 15) = 15.
                    double maxTime = (double) (System.currentTimeMillis() - this.lastChangeTimes.get(listener)) / 1000;
                    double maxTimeCert = (double) (this.lastChangeTimes.get(listener) - this.firstSeenTimes.get(listener)) / 1000;
                    maxTimeCert = Math.min(maxTimeCert, 15);

                    FloorPosition posA = this.lastPositions.get(listener);
                    FloorPosition posB = targetPos;

                    long started = System.currentTimeMillis();

                    double maxDistance = this.walkSpeed * maxTime;
                    logger.debug("Max distance: {}, maxTime: {}, walkSpeed: {}", maxDistance, maxTime, this.walkSpeed);
                    // Example: walkSpeed 1.4 and maxTime 6 give 8.4, raised to 125 so short gaps
                    // still allow a route search.
                    maxDistance = Math.max(maxDistance, 125);
                    CustomRoute route = this.router.tryGetShortestRoute(posA, posB, maxDistance, listener);

                    // Without a route the travel time stays at the maximum value, so only the
                    // elapsed-time test can accept the change.
                    double timeToTravel = Double.MAX_VALUE;
                    if(route != null && route.getPath().size() != 0) {
                        logger.debug("Route distance: {}, entities adjacent? {}", route.getDistance(), route.isAdjacent());
                        timeToTravel = route.isAdjacent() ? 0.0d : route.getDistance() / this.walkSpeed;
                    }

                    long ended = System.currentTimeMillis();

                    logger.debug(String.format(Locale.ENGLISH, "\r\nUncertain duration: %.1f\r\nCertain duration: %.1f\r\nTime between rooms: %.1f\r\nTime to check for: %.1f\r\nRoute calculation time: %d\r\nCan select this entity? %s\r\nNew floor: %.0f\r\nOld floor: %.0f",
                        maxTime, maxTimeCert, timeToTravel, maxTime, (ended - started), (maxTime > maxTimeCert * 2 || timeToTravel <= maxTime) ? "yes" : "no", item.getBeacon().getPosition().floor, posA.floor));

                    // Continuing the example: 6 > 15 fails, and a route of 10 at 1.4 takes 7.1 s,
                    // which is more than 6. The change is rejected, and the next beacon is tried.
                    if (maxTime > maxTimeCert || timeToTravel <= maxTime) {
                        this.updateSpace(listener, toUse, posB, item.getBeacon(), foundLocation);
                        return;
                    }
                    foundLocation = false;
                } else {
                    // After an earlier rejection foundLocation is false, so staying in the same
                    // space keeps the old change time and position.
                    this.updateSpace(listener, toUse, targetPos, item.getBeacon(), foundLocation);
                    logger.debug("Selected the same or first entity.");
                    return;
                }
            }
        }
        // Reached when no beacon is valid or every change was rejected.
        this.updateSpace(listener, null, null, null, false);
    }

    private void updateSpace(MovinSpaceDetectorListener listener, MovinEntity entity, FloorPosition location, MovinBeacon beacon, boolean foundLocation) {
        // No space found: report that and mark the exit as pending
        if(entity == null) {
            // The stored space is kept, so later scans still compare against it.
            listener.didDetectSpace(null);
            this.pendingExits.put(listener, true);
            return;
        }

        if(this.firstSeenTimes.get(listener) == null)
            this.firstSeenTimes.put(listener, System.currentTimeMillis());

        boolean spaceChanged = this.spacePerListener.get(listener) != entity;
        if (spaceChanged || this.pendingExits.get(listener)) {
            this.spacePerListener.put(listener, entity);
            listener.didDetectSpace(entity);
        }

        // Updated for every accepted beacon, even when the space is unchanged.
        this.lastBeacons.put(listener, beacon);
        // A changed space, or a location found in this scan, refreshes the change time and
        // position.
        if(spaceChanged || foundLocation) {
            this.lastChangeTimes.put(listener, System.currentTimeMillis());
            this.lastPositions.put(listener, location);
        }

        this.pendingExits.put(listener, false);
    }

    @Override
    public void didChangeNearestBeacon(MovinBeaconScanner beaconScanner, MovinRangedBeacon beacon) {

    }
}
