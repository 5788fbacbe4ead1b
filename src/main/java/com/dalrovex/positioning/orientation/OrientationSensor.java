/*
 * Tracks listeners for orientation updates and turns the subclass sensor on with the first
 * listener and off when none remain. Subclasses push each reading through
 * callOrientationSensorListeners.
 */
package com.dalrovex.positioning.orientation;

import com.dalrovex.maps.GetDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for orientation sensors, which notify their listeners of orientation changes.
 */
public abstract class OrientationSensor {

    private List<GetDataListener<Float>> listeners;

    public OrientationSensor() {
        listeners = new ArrayList<GetDataListener<Float>>();
    }

    public void start(GetDataListener<Float> listener) {
        listeners.add(listener);
        // Counts entries rather than distinct listeners, so a listener added twice needs two
        // stops.
        if (listeners.size() == 1)
            onStart();
    }

    public void stop(GetDataListener<Float> listener) {
        listeners.remove(listener);
        if (listeners.size() == 0)
            onStop();
    }

    protected void callOrientationSensorListeners(float orientation) {
        // Each reading is sent as data with a null error.
        for (GetDataListener<Float> listener : listeners)
            listener.onGetData(orientation, null);
    }

    protected abstract void onStart();
    protected abstract void onStop();
}
