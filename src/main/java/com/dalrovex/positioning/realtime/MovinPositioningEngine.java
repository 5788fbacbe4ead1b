/*
 * Builds and runs the positioning pipeline: HybridPositioner feeds FloorSmoother, which feeds
 * PositionSmoother, and PositionSmoother's events come back to this engine, which forwards them to
 * its own listeners. initialize wires the chain once, and onStart initializes lazily before
 * starting the last link of the chain.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class MovinPositioningEngine extends MovinPositioner implements MovinPositioningListener {
    private static final Logger logger = LoggerFactory.getLogger(MovinPositioningEngine.class);

    private boolean initializing = false;
    private boolean initialized = false;

    private MovinMap map;
    private MovinBeaconScanner scanner;

    private HybridPositioner hybridPositioner;
    private FloorSmoother floorSmoother;
    private PositionSmoother positionSmoother;
    private MovementCalculator movementCalculator;

    public MovinPositioningEngine(MovinMap map, MovinBeaconScanner scanner) {
        this.map = map;
        this.scanner = scanner;
    }

    public void initialize() {
        // Guards against building a second chain; the flag is set before any component exists.
        if (initializing) return;
        initializing = true;

        hybridPositioner = new HybridPositioner(map, scanner);
        try{
            // Failing to set up movement sensing is not fatal; PositionSmoother then receives null
            // in place of a MovementCalculator.
            movementCalculator = new MovementCalculator();
        } catch (Exception e){
            movementCalculator = null;
        }

        floorSmoother = new FloorSmoother(hybridPositioner);
        positionSmoother = new PositionSmoother(floorSmoother, movementCalculator);
        positionSmoother.addPositioningListener(this);

        // The smoother is passed as the initial positioner for the online RF positioner inside
        // HybridPositioner.
        hybridPositioner.initialize(positionSmoother);
    }

    public void onStart() {
        if (!initializing)
            initialize();

        positionSmoother.start();
    }

    public void onStop() {
        positionSmoother.stop();
    }

    /**
     * Checks whether the positioning engine is initialized and ready to be started.
     */
    public boolean isInitialized() {
        return initialized;
    }



    // ************************************************************************************
    // MovinPositioningListener implementation
    // ************************************************************************************
    @Override
    public void updatedPosition(FloorPosition position) {
        callUpdatePositionEventListeners(position);
    }

    @Override
    public void unknownLocation() {
        callUnknownLocationEventListeners();
    }

    @Override
    public void initializedPositioningEngine(boolean success, Exception exception) {
        // Set on the first initialized event whatever its outcome, so isInitialized also returns
        // true after a failed initialization.
        initialized = true;
        callInitializedEventListeners(success, exception);
    }

}
