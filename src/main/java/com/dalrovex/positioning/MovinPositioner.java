/*
 * Provides the base of a positioning engine: it guards start and stop so that each subclass hook
 * runs once per transition, and it fans position, unknown-location and initialization events out
 * to registered listeners.
 */
package com.dalrovex.positioning;

import com.dalrovex.maps.FloorPosition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MovinPositioner {

    private List<MovinPositioningListener> listeners;
    /**
     * Volatile so that started() reads the latest state without taking the lock that start and
     * stop hold.
     */
    private volatile boolean started;

    public MovinPositioner() {
        // A copy-on-write list lets listeners be added or removed while an event loop is
        // iterating, without concurrent modification errors.
        this.listeners = new CopyOnWriteArrayList<MovinPositioningListener>();
        this.started = false;
    }

    public synchronized void start() {
        if (started) {
            return;
        }

        // started is set only after onStart returns, so if onStart throws, the positioner stays
        // stopped and a later start retries.
        onStart();
        started = true;
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }

        onStop();
        started = false;
    }

    public boolean started() {
        return started;
    }

    public void addPositioningListener(MovinPositioningListener listener) {
        listeners.add(listener);
    }

    public void removePositioningListener(MovinPositioningListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread in registration order, and a listener added twice is
     * called twice.
     */
    public void callUpdatePositionEventListeners(FloorPosition position) {
        for (MovinPositioningListener listener : listeners)
            listener.updatedPosition(position);
    }

    public void callUnknownLocationEventListeners() {
        for (MovinPositioningListener listener : listeners)
            listener.unknownLocation();
    }

    public void callInitializedEventListeners(boolean success, Exception e) {
        for (MovinPositioningListener listener : listeners)
            listener.initializedPositioningEngine(success, e);
    }

    public abstract void onStart();

    public abstract void onStop();
}
