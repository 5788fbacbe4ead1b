/*
 * Shares one underlying detector among several step listeners. The first start turns detection on
 * through onStart, and the last stop turns it off through onStop. callStepListeners notifies each
 * listener with null data and a null error.
 */
package com.dalrovex.positioning.step;

import com.dalrovex.maps.GetDataListener;

import java.util.ArrayList;
import java.util.List;

public abstract class StepDetector {
    private List<GetDataListener<Void>> listeners = new ArrayList<>();

    public void start(GetDataListener<Void> listener) {
        listeners.add(listener);
        // Adding the same listener twice counts it twice.
        if (listeners.size() == 1) {
            onStart();
        }
    }

    public void stop(GetDataListener<Void> listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            onStop();
        }
    }

    protected void callStepListeners() {
        // A copy, since a listener may stop or start from its callback.
        for (GetDataListener<Void> listener : new ArrayList<>(listeners)) {
            listener.onGetData(null, null);
        }
    }

    protected abstract void onStart();
    protected abstract void onStop();
}
