/*
 * Detects the current floor on behalf of a shared set of listeners, starting the subclass hook
 * only once map data and any custom resources are loaded. The first start triggers initialization,
 * which downloads map data and then calls loadCustomResources. Callers that ask while that is
 * pending are queued and all notified together. Subclasses report floors through detectFloor,
 * which notifies listeners only on change. The virtuallyStarted and actuallyStarted flags separate
 * a requested start from a completed onStart, so a stop arriving during initialization still
 * prevents onStart.
 */
package com.dalrovex.positioning.floordetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;

import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.positioning.MovinFloorDetector;
import com.dalrovex.positioning.MovinFloorDetectorListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFloorDetector implements MovinFloorDetector {

    private static Logger logger = LoggerFactory.getLogger(BaseFloorDetector.class);

    protected MovinMap map;

    // listeners
    protected List<MovinFloorDetectorListener> listeners = new ArrayList<>();
    protected Float currentFloor = null;

    // state
    protected boolean initialized;
    protected List<SuccessListener> initializationListeners;
    /**
     * True from the moment detection is requested until it is stopped or its initialization fails.
     */
    protected boolean virtuallyStarted;
    /**
     * True only while onStart has run and onStop has not.
     */
    protected boolean actuallyStarted;

    protected BaseFloorDetector(MovinMap map) {
        this.map = map;
    }

    /**
     * Notifies only on change: with currentFloor 1.0, detectFloor(2.0) calls listeners with (1.0,
     * 2.0), and a repeat of 2.0 does nothing. currentFloor is updated after the loop, so
     * getCurrentFloor still returns the old floor inside a callback.
     */
    protected synchronized void detectFloor(float floor) {
        if (currentFloor == null || currentFloor != floor) {
            Float prevFloor = currentFloor;
            // A copy, since a listener may stop or start from its callback.
            for (MovinFloorDetectorListener listener : new ArrayList<>(listeners)) {
                listener.didDetectFloor(prevFloor, floor);
            }
            currentFloor = floor;
        }
    }

    @Override
    public synchronized void initialize(@NonNull final SuccessListener successListener) {
        if (initialized) {
            successListener.onResult(true, null); // success
            return;
        }

        if (initializationListeners != null) {
            initializationListeners.add(successListener);
            return;
        }

        initializationListeners = new ArrayList<>();
        initializationListeners.add(successListener);

        SuccessListener downloadSuccessListener = new SuccessListener() {
            @Override
            public void onResult(final boolean success, final Exception exception) {
                List<SuccessListener> ls;
                // The queue is swapped out under the lock, but the callbacks run after the lock is
                // released. After a failure, initialized stays false and the queue is null, so the
                // next initialize call retries from scratch.
                synchronized (BaseFloorDetector.this) {
                    if (success) {
                        initialized = true;
                    }

                    ls = initializationListeners;
                    initializationListeners = null;
                }

                for (SuccessListener l : ls) {
                    l.onResult(success, exception);
                }
            }
        };

        // Custom resources load only after a successful download, and a download failure goes
        // straight to the queued listeners.
        map.downloadMapData(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if (success) {
                    loadCustomResources(downloadSuccessListener);
                } else {
                    downloadSuccessListener.onResult(false, e);
                }
            }
        });
    }

    /**
     * Default hook that succeeds at once; a subclass may override it to load more before reporting
     * success.
     */
    protected void loadCustomResources(@NonNull SuccessListener successListener) {
        successListener.onResult(true, null);
    }

    @Override
    public synchronized void start(@NonNull MovinFloorDetectorListener listener) {
        if (listeners.contains(listener)) {
            logger.debug("Could not start with the given listener because the listener is already added");
            return;
        }

        listeners.add(listener);
        // The first listener, or the first after a failed start, triggers detection; later ones
        // join the running detector.
        if (!virtuallyStarted) {
            startFloorDetection();
        }
    }

    @Override
    public synchronized void stop(@NonNull MovinFloorDetectorListener listener) {
        if (!listeners.contains(listener)) {
            logger.debug("Could not stop with the given listener, because the listener is not added, or no listener was provided");
            return;
        }

        listeners.remove(listener);
        // Removing the last listener stops detection; the last floor stays cached in currentFloor.
        if (listeners.size() == 0) {
            stopFloorDetection();
        }
    }

    @Override
    public boolean started(@NonNull MovinFloorDetectorListener listener) {
        return listeners.contains(listener);
    }

    @Override
    public boolean started() {
        return listeners.size() > 0;
    }

    @Override
    @Nullable
    public Float getCurrentFloor() {
        return currentFloor;
    }

    private synchronized void startFloorDetection() {
        if (virtuallyStarted) {
            return;
        }
        virtuallyStarted = true;

        // When initialization completes synchronously, the callback runs while this thread already
        // holds the lock, and Java monitors are reentrant.
        if (initialized) {
            onStart();
            actuallyStarted = true;
        } else {
            initialize(new SuccessListener() {
                @Override
                public void onResult(boolean success, Exception exception) {
                    synchronized (BaseFloorDetector.this) {
                        // stop may have run while initialization was pending, and in that case
                        // onStart must not run. A stop and start while it was pending queue a
                        // second callback, which finds detection already started.
                        if (!virtuallyStarted || actuallyStarted) {
                            return;
                        }

                        if (!success) {
                            logger.error("Could not start FloorDetector: {}", exception.getLocalizedMessage());
                            logger.error("Stacktrace: {}", Log.getStackTraceString(exception));
                            // Clearing the request flag lets the next start attempt try again.
                            virtuallyStarted = false;
                            return;
                        }

                        onStart();
                        actuallyStarted = true;
                    }
                }
            });
        }
    }

    private synchronized void stopFloorDetection() {
        // Clearing the request flag first also cancels a start whose initialization is still
        // pending.
        this.virtuallyStarted = false;
        if (actuallyStarted) {
            onStop();
            actuallyStarted = false;
        }
    }

    protected abstract void onStart();

    protected abstract void onStop();
}
