/*
 * Periodically turns per-location probabilities into a reported floor position, or an
 * unknown-location event when none can be found. Once started, a self-rescheduling one-second task
 * checks whether the composite provider has new probabilities. If it does, the task searches each
 * floor's metric grid from coarse to fine steps for the most probable cell and passes the result
 * to the position listeners. The search starts around the last position when there is one and
 * falls back to a whole-grid scan. The last position, the time of the last update and the
 * notification flag are shared between the task and the scans.
 */
package com.dalrovex.positioning.realtime.offline;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.TimerTask;

public class ProbabilityMerger extends MovinPositioner {

    private static Logger logger = LoggerFactory.getLogger(ProbabilityMerger.class);

    /**
     * Half-width of each refinement window, in step sizes: with step 8 and a best cell at x=40,
     * the next window is 24 to 56 (end excluded), sampled at 24, 32, 40 and 48.
     */
    private static int neighborhoodFactor = 2; // * stepSize
    /**
     * Ends the halving loops: the full scan uses steps 16, 8, 4, 2, 1 and the partial scan 8, 4,
     * 2, 1, so the final resolution is one meter.
     */
    private static double minStepSize = 1; // minimum in meters

    private PositioningDatabase database;

    /**
     * Its merge function multiplies two probabilities; the constructor adds the Bluetooth provider
     * as the only child.
     */
    private CompositeProbabilityProvider<IProbabilityProvider> probabilityProvider;

    /**
     * Replaced by a new task instance on every cycle.
     */
    private TimerTask updateTask;
    private boolean unknownLocationNotified = false;
    /**
     * Reset on start and after each reported position; it is the reference for the
     * unknown-location timeout.
     */
    private long lastUpdateTime;

    /**
     * Set while a cycle holds the provider lock, so an overlapping run skips its turn instead of
     * merging twice.
     */
    private boolean merging = false;

    // last calculated position
    private boolean hasLastPosition;
    /**
     * Grid coordinates in meters from the top-left corner of the database area, converted to
     * latitude and longitude only when a position is reported.
     */
    private double lastX;
    private double lastY;

    public ProbabilityMerger(MovinMap map, MovinBeaconScanner scanner, PositioningDatabase database) {
        this.database = database;

        probabilityProvider = new CompositeProbabilityProvider<>(new IProbabilityMergeFunction() {
            @Override
            public double operate(double probability1, double probability2) {
                return probability1 * probability2;
            }
        });

        probabilityProvider.addChild(new BluetoothProbabilityProvider(map, scanner, this.database));
        // Hands this merger to the composite via setLock; the scan in the update task synchronizes
        // on the same object.
        probabilityProvider.setLock(this);
    }

    @Override
    public void onStart() {
        logger.info("Started offline positioning");

        // Starts the timeout from now, so the first unknown-location event can come no sooner than
        // five seconds after start.
        lastUpdateTime = TimingProvider.getInstance().getTime();

        probabilityProvider.start();

        // start update loop (for failure detection)
        updateTask = createUpdateTask();
        // The first check runs after 1000 ms; each later cycle is scheduled by restart inside the
        // task itself.
        TimingProvider.getInstance().setTimeout(1000, updateTask);
    }

    @Override
    public void onStop() {
        // The pending task is not cancelled here; its next run sees that the positioner has
        // stopped and ends the loop.
        probabilityProvider.stop();
    }

    private TimerTask createUpdateTask() {
        return new TimerTask() {

            @SuppressWarnings("SynchronizeOnNonFinalField")
            @Override
            public void run() {

                // Returning without restart ends the chain of scheduled tasks.
                if (!started()) { /* Positioner is no longer started, don't continue update task */
                    return;
                }

                if (merging) {
                    logger.debug("Merger is already merging, waiting for next time");
                    restart();
                    return;
                }

                // From here on, every exit path clears merging and unlocks the provider before it
                // reschedules.
                probabilityProvider.lock();
                merging = true;

                // check if there is anything to merge
                if (!probabilityProvider.hasNewProbabilities()) {
                    logger.info("There are no new probabilities to base a new position on.");
                    // Even with no fresh data, a long enough silence still produces an
                    // unknown-location event.
                    checkUnknownLocation();
                    merging = false;
                    probabilityProvider.unlock();
                    restart();
                    return;
                }

                FloorPosition position;
                synchronized (ProbabilityMerger.this) {
                    position = partialScanPosition();
                }

                if (position != null) {
                    // Re-arms the unknown-location event, so a later loss of position is reported
                    // again.
                    unknownLocationNotified = false;

                    lastUpdateTime = TimingProvider.getInstance().getTime();
                    callUpdatePositionEventListeners(position);
                } else {
                    checkUnknownLocation();
                }

                merging = false;
                probabilityProvider.unlock();

                restart();
            }

            private void restart() {
                updateTask = createUpdateTask();
                TimingProvider.getInstance().setTimeout(1000, updateTask);
            }

        };
    }

    /**
     * Coarse-to-fine search over the whole grid of each floor. On a 100 m wide grid, the first
     * pass samples x at 0, 16, and so on up to 96. Each later pass halves the step and samples
     * only the window around the current best cell. Returns null if there are no floors or if the
     * best probability is below 0.05.
     */
    private FloorPosition fullScanPosition() {

        double maxProbability = 0;
        double maxX = 0;
        double maxY = 0;
        double maxFloor = 0;
        boolean simpleMultiPassOK = false;

        for (double floor : database.getFloors()) {

            double floorMaxProbability = 0;
            double floorMaxX = 0;
            double floorMaxY = 0;
            // Stays true until the first sample is taken, so that sample is accepted even if it is
            // zero, and the window stays the full grid until then.
            boolean firstPass = true;

            for (double stepSize = 16; stepSize >= minStepSize; stepSize /= 2) {

                double startX, startY, endX, endY;
                if (firstPass) { // calculate probability for each location in the grid
                    startX = 0;
                    startY = 0;
                    endX = database.getWidth();
                    endY = database.getHeight();
                } else { // we now know in which area of the grid we have to look
                    startX = Math.max(0, floorMaxX - neighborhoodFactor * stepSize);
                    startY = Math.max(0, floorMaxY - neighborhoodFactor * stepSize);
                    endX = Math.min(database.getWidth(), floorMaxX + neighborhoodFactor * stepSize);
                    endY = Math.min(database.getHeight(), floorMaxY + neighborhoodFactor * stepSize);
                }

                for (double x = startX; x < endX; x += stepSize) {
                    for (double y = startY; y < endY; y += stepSize) {
                        double probability = probabilityProvider.getProbability(floor, x, y);
                        // Only a strictly higher probability replaces the best, so on a tie the
                        // first cell sampled wins.
                        if (firstPass || probability > floorMaxProbability) {
                            firstPass = false;
                            floorMaxProbability = probability;
                            floorMaxX = x;
                            floorMaxY = y;
                        }
                    }
                }
            }

            // The first floor is always accepted; after that, a floor must be strictly better, so
            // earlier floors win ties.
            if (!simpleMultiPassOK || floorMaxProbability > maxProbability) {
                simpleMultiPassOK = true;
                maxProbability = floorMaxProbability;
                maxX = floorMaxX;
                maxY = floorMaxY;
                maxFloor = floor;
            }
        }

        // calculate position of multi-pass
        if (simpleMultiPassOK) {
            // A result below 0.05 is rejected; it is logged only when it is above zero.
            if (maxProbability < 0.05) {
                if (maxProbability > 0) {
                    logger.info("Returning a null position for the probability that the user is at this position is too low");
                }
                return null;
            }
            logger.verbose("Full scan: Calculated a position on floor {} with a probability of {}", maxFloor, maxProbability);

            GeoLatLng calculatedPosition = database.getCoordinate(maxX, maxY);

            // remember last position
            lastX = maxX;
            lastY = maxY;
            hasLastPosition = true;

            return new FloorPosition((float)maxFloor, calculatedPosition);
        } else {
            return null;
        }
    }

    /**
     * Fires at most once per loss of position. Clearing hasLastPosition makes the next successful
     * cycle start from a full scan.
     */
    private void checkUnknownLocation() {
        // only notify when the last position was longer than 5 sec ago
        if (!unknownLocationNotified && (TimingProvider.getInstance().getTime() - lastUpdateTime > 5000)) {
            callUnknownLocationEventListeners();
            hasLastPosition = false;

            unknownLocationNotified = true;
        }
    }

    /**
     * Searches near the last position first. With the last position at (50, 30), the first pass
     * samples x at 26, 34, up to 66, within ±3 × 8 m, then refines the same way as the full scan.
     * Without a last position, or when this result is rejected, it runs a full scan instead.
     */
    private FloorPosition partialScanPosition() {
        if (!hasLastPosition) { // if there was no previous calculated position then we have to do a full scan
            return fullScanPosition();
        }

        double maxProbability = 0;
        double maxX = 0;
        double maxY = 0;
        double maxFloor = 0;
        boolean multiPassOK = false;

        double centerX = lastX;
        double centerY = lastY;

        for (double floor : database.getFloors()) {

            double floorMaxProbability = 0;
            double floorMaxX = 0;
            double floorMaxY = 0;
            boolean firstPass = true;

            for (double stepSize = 8; stepSize >= minStepSize; stepSize /= 2) {

                double startX, startY, endX, endY;
                if (firstPass) { // search the area around the last calculated position
                    startX = Math.max(0, centerX - 3 * stepSize);
                    startY = Math.max(0, centerY - 3 * stepSize);
                    endX = Math.min(database.getWidth(), centerX + 3 * stepSize);
                    endY = Math.min(database.getHeight(), centerY + 3 * stepSize);
                } else { // we now know in which area of the grid we have to look
                    startX = Math.max(0, floorMaxX - neighborhoodFactor * stepSize);
                    startY = Math.max(0, floorMaxY - neighborhoodFactor * stepSize);
                    endX = Math.min(database.getWidth(), floorMaxX + neighborhoodFactor * stepSize);
                    endY = Math.min(database.getHeight(), floorMaxY + neighborhoodFactor * stepSize);
                }

                for (double x = startX; x < endX; x += stepSize) {
                    for (double y = startY; y < endY; y += stepSize) {
                        double probability = probabilityProvider.getProbability(floor, x, y);
                        if (firstPass || probability > floorMaxProbability) {
                            firstPass = false;
                            floorMaxProbability = probability;
                            floorMaxX = x;
                            floorMaxY = y;
                        }
                    }
                }

            }

            if (!multiPassOK || floorMaxProbability > maxProbability) {
                multiPassOK = true;
                maxProbability = floorMaxProbability;
                maxX = floorMaxX;
                maxY = floorMaxY;
                maxFloor = floor;
            }
        }

        // calculate position of multi-pass
        FloorPosition position = null;
        if (multiPassOK) {
            // Unlike the full scan, this branch leaves position null, so the fallback below runs a
            // full scan.
            if (maxProbability < 0.05) {
                if (maxProbability > 0) {
                    logger.info("Returning a null position for the probability that the user is at this position is too low");
                }
            } else {
                logger.verbose("Partial scan: Calculated a position on floor {} with a probability of {}", maxFloor, maxProbability);

                GeoLatLng calculatedPosition = database.getCoordinate(maxX, maxY);

                // remember last position
                lastX = maxX;
                lastY = maxY;
                hasLastPosition = true;

                position = new FloorPosition((float)maxFloor, calculatedPosition);
            }
        }

        if (position == null) {
            return fullScanPosition();
        }

        return position;

    }

}
