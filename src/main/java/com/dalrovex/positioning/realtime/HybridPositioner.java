/*
 * Combines an online RF positioner and an offline probability-based positioner behind one
 * MovinPositioner. initialize builds each one asynchronously once its data is ready (beacon data
 * download or database initialization) and wires it to its own listener. Those listeners merge the
 * two initialization results into one event, and they start a component that became ready after
 * this positioner was already started. While running, offline position updates are forwarded and
 * stop the online positioner, and an offline unknown location hands control to the online
 * positioner. The lock object serializes the two initialization callbacks, which read and write
 * the done flags and the component fields together.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.positioning.realtime.offline.ProbabilityMerger;
import com.dalrovex.positioning.realtime.offline.database.PositioningDatabase;
import com.dalrovex.positioning.realtime.online.RFPositioner;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class HybridPositioner extends MovinPositioner {

    static Logger logger = LoggerFactory.getLogger(HybridPositioner.class);

    MovinMap map;
    MovinBeaconScanner scanner;

    ProbabilityMerger offlinePositioner;
    RFPositioner onlinePositioner;

    MovinPositioner initialPositioner;
    /**
     * Set once by initialize; onStart throws while it is still false.
     */
    private boolean initialized = false;
    private boolean offlineDone = false;
    private boolean onlineDone = false;
    private final Object lock = new Object();

    public HybridPositioner(MovinMap map, MovinBeaconScanner scanner) {
        this.map = map;
        this.scanner = scanner;
    }

    /**
     * Offline results take priority: an offline fix stops the online positioner, which is only
     * restarted when offline reports an unknown location.
     */
    MovinPositioningListener offlineListener = new MovinPositioningListener() {

        public final void updatedPosition(FloorPosition position) {
            callUpdatePositionEventListeners(position);
            if (onlinePositioner != null) {
                onlinePositioner.stop();
            }
        }

        public final void unknownLocation() {
            if (onlinePositioner != null) {
                onlinePositioner.start();
            } else {
                // With no online positioner available, the unknown location goes straight to this
                // positioner's own listeners.
                callUnknownLocationEventListeners();
            }
        }

        public final void initializedPositioningEngine(boolean success, Exception exception) {
            logger.debug("Initialized offline positioning, success? {}", success);
            if (!success) {
                logger.error("Error initializing offline positioning: {}", exception.getLocalizedMessage());
            }
            // Outside listeners get one initialized event. Success is reported by whichever
            // component succeeds first, and failure only once both have finished and both failed.
            // Example: offline fails first and sends no event, then online succeeds and reports
            // true because offlinePositioner is null by then.
            synchronized (lock) {
                offlineDone = true;
                if (!success) {
                    offlinePositioner = null;
                    if (onlineDone && onlinePositioner == null) {
                        callInitializedEventListeners(false, exception);
                    }
                } else {
                    if (!onlineDone || onlinePositioner == null) {
                        callInitializedEventListeners(true, null);
                    }
                    // If start was called before this component existed, onStart skipped it, so it
                    // is started here instead.
                    if (started()) {
                        offlinePositioner.start();
                    }
                }
            }
        }
    };

    MovinPositioningListener onlineListener = new MovinPositioningListener() {

        public final void updatedPosition(FloorPosition position) {
            callUpdatePositionEventListeners(position);
        }

        public final void unknownLocation() {
            callUnknownLocationEventListeners();
        }

        public final void initializedPositioningEngine(boolean success, Exception exception) {
            logger.debug("Initialized online positioning, success? {}", success);
            if (!success) {
                logger.error("Error initializing online positioning: {}", exception.getLocalizedMessage());
            }
            synchronized (lock) {
                onlineDone = true;
                if (!success) {
                    onlinePositioner = null;
                    if (offlineDone && offlinePositioner == null) {
                        callInitializedEventListeners(false, exception);
                    }
                } else {
                    if (!offlineDone || offlinePositioner == null) {
                        callInitializedEventListeners(true, null);
                    }
                    if (started()) {
                        onlinePositioner.start();
                    }
                }
            }
        }
    };

    /**
     * Only the first call proceeds; the flag is claimed under synchronized(this), so two
     * concurrent calls cannot both build components.
     */
    public void initialize(MovinPositioner initialPositioner) {
        synchronized (this) {
            if (initialized) return;
            initialized = true;
        }

        this.initialPositioner = initialPositioner;

        logger.debug("Initializing online positioning");
        map.downloadBeaconData(new SuccessListener() {
            public final void onResult(boolean success, Exception exception) {
                // The component is built even when the download failed; the failure is then passed
                // to onlineListener, which drops the reference.
                onlinePositioner = new RFPositioner(
                        map,
                        scanner);
                onlinePositioner.setMovinPositioner(initialPositioner);

                onlinePositioner.addPositioningListener(onlineListener);
                // Firing the component's own initialized event is what routes the result into the
                // onlineListener just added.
                onlinePositioner.callInitializedEventListeners(success, exception);
            }
        });

        logger.debug("Initializing offline positioning");
        PositioningDatabase database = new PositioningDatabase(map);
        database.initialize(new SuccessListener() {
            public final void onResult(boolean success, Exception exception) {
                offlinePositioner = new ProbabilityMerger(
                        map,
                        scanner,
                        database);

                offlinePositioner.addPositioningListener(offlineListener);
                offlinePositioner.callInitializedEventListeners(success, exception);
            }
        });
    }

    @Override
    public void onStart() {
        // Components that are still null here, because they are not built yet or failed, are
        // skipped; their initialization callback starts them later if started() reports true by
        // then.
        if (!initialized)
            throw new RuntimeException("Cannot start the HybridPositioner when it is not yet initialized.");

        if (onlinePositioner != null) {
            onlinePositioner.start();
        }

        if (offlinePositioner != null) {
            offlinePositioner.start();
        }
    }

    @Override
    public void onStop() {
        if (onlinePositioner != null) {
            onlinePositioner.stop();
        }

        if (offlinePositioner != null) {
            offlinePositioner.stop();
        }
    }

}
