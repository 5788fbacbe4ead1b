package com.dalrovex.positioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrovex.maps.SuccessListener;

/**
 * Floor detection shared by several listeners. Each listener is added with start and removed with
 * stop, and started() without an argument reports whether any listener is registered.
 * getCurrentFloor only reads cached state, so callers must handle null before the first detection.
 */
public interface MovinFloorDetector {

    /**
     * Start listening to floor change events, and start to detect the current floor for every new position.
     *
     * @param listener The listener, which will receive detection events.
     */
    void start(@NonNull MovinFloorDetectorListener listener);

    /**
     * Stop listening to floor change events, and stop all services necessary for floor detection.
     *
     * @param listener The listener, which should stop receiving detection events.
     */
    void stop(@NonNull MovinFloorDetectorListener listener);

    /**
     * A function for checking if the given listener is added to the list of listeners, which are listening for floor change events.
     *
     * @param listener The listener, which you are checking to see if you have added.
     * @return Whether the given listener is listening for events.
     */
    boolean started(@NonNull MovinFloorDetectorListener listener);

    /**
     * A function for checking if the current detector is listening for floor detection events.
     *
     * @return Whether the detector is listening for floor detection events.
     */
    boolean started();

    /**
     * Returns the current floor based on cached state.
     *
     * @return The current floor level (or null if none yet has been detected).
     */
    @Nullable
    Float getCurrentFloor();

    /**
     * Initialize and load necessary resources for the floor detection service.
     *
     * @param successListener A listener which gets called after the initialization.
     */
    void initialize(@NonNull SuccessListener successListener);
}
