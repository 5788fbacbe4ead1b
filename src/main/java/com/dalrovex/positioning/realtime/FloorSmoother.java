package com.dalrovex.positioning.realtime;

import com.dalrovex.maps.FloorPosition;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;

/**
 * Class handling smoothing of floor estimate. Floor is solved by taking the most occuring value of the last 5 readings.
 */
public class FloorSmoother extends MovinPositioner implements MovinPositioningListener {
    private MovinPositioner positioner;

    private float[] floorHistory;
    private int index = 0;

    public FloorSmoother(MovinPositioner p) {
        positioner = p;

        // Five slots hold the last five floors. NaN marks an empty slot, which never gets a vote,
        // so the first readings are voted on without waiting for the buffer to fill.
        floorHistory = new float[5];
        for (int i = 0; i < floorHistory.length; i++) {
            floorHistory[i] = Float.NaN;
        }

        // This smoother subscribes itself to the wrapped positioner. onStart and onStop only
        // forward to it.
        positioner.addPositioningListener(this);
    }

    @Override
    public void onStart() {
        positioner.start();
    }

    @Override
    public void onStop() {
        positioner.stop();
    }

    @Override
    public void updatedPosition(FloorPosition position) {
        floorHistory[index] = position.floor;
        // After the increment, index points at the oldest entry. The walk therefore runs from
        // oldest to newest, and a tie goes to the most recent reading.
        index = (index + 1) % floorHistory.length;
        // The incoming position object is changed in place before it is forwarded.
        position.floor = findMostFrequentValue(floorHistory, index);

        callUpdatePositionEventListeners(position);
    }

    /**
     * Function to find most frequently occuring value in an array of floats. If more than one such values exist, the one
     * occuring last when walking the array from the start parameter onwards is returned.
     *
     * @param floorHistory Array of floats to search.
     * @param start Index at which the walk through the array starts.
     * @return float The most frequently occuring value.
     */
    public static float findMostFrequentValue(float floorHistory[],int start) {
        int frequencies[] = new int[floorHistory.length]; // array to keep track of frequencies

        for (int i = 0; i < floorHistory.length; i ++) {
            frequencies[i] = 0;
            for (int j = 0; j < floorHistory.length; j ++) {
                if (!(Float.isNaN(floorHistory[i])) && !(Float.isNaN(floorHistory[j]))) {
                    // Floors less than 0.0001 apart count as the same value. A NaN entry gets
                    // frequency 0.
                    if (!(Math.abs(floorHistory[i] - floorHistory[j]) >= 0.0001)) {
                        frequencies[i] = frequencies[i] + 1; // increment frequency for current element
                    }
                }
            }
        }

        int highestFrequency = 0;
        int highestCurrentPosition = 0;

        for (int i = 0; i < floorHistory.length; i ++) {
            int currentPosition = ((i + start) % floorHistory.length); //calculate translated position

            // if the frequency in currentPosition is higher than or equal to the previously noted highest frequency
            if ( (frequencies[currentPosition] >= highestFrequency)) {
                highestFrequency = frequencies[currentPosition];  // update highestFrequency
                highestCurrentPosition = currentPosition; // update the index of highestCurrentPosition
            }
        }

        return floorHistory[highestCurrentPosition];

    }

    @Override
    public void unknownLocation() {
        callUnknownLocationEventListeners();
    }

    @Override
    public void initializedPositioningEngine(boolean success, Exception e) {
        callInitializedEventListeners(success, e);
    }
}
