package com.dalrovex.positioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.SuccessListener;

/**
 * Space detection shared by several listeners, each added with start and removed with stop.
 * initialize must complete before start is called. Unlike the floor detector, getCurrentSpace
 * takes the asking listener as an argument. It returns null until a space has been detected, so
 * callers must handle null.
 */
public interface MovinSpaceDetector {

    /**
     * Start listening to space change events, and start to detect the current space for every new position.
     * You must call {@link #initialize(SuccessListener)} before you start the space detector.
     *
     * @param listener The listener, which will receive detection events.
     */
    void start(@NonNull MovinSpaceDetectorListener listener);

    /**
     * Stop listening to space change events, and stop all services necessary for space detection.
     *
     * @param listener The listener, which should stop receiving detection events.
     */
    void stop(@NonNull MovinSpaceDetectorListener listener);

    /**
     * A function for checking if the given listener is added to the list of listeners, which are listening for space change events.
     *
     * @param listener The listener, which you are checking to see if you have added.
     * @return Whether the given listener is listening for events.
     */
    boolean started(@NonNull MovinSpaceDetectorListener listener);

    /**
     * A function for checking if the current detector is listening for space detection events.
     *
     * @return Whether the space detector is listening for space detection events.
     */
    boolean started();

    /**
     * Returns the current space based on cached state.
     *
     * @return The current space (or null if none has been detected yet)
     */
    @Nullable
    MovinEntity getCurrentSpace(MovinSpaceDetectorListener spaceDetectorListener);

    /**
     * Initialize and load necessary resources for the space detection service.
     *
     * @param successListener A listener which gets called after the initialization.
     */
    void initialize(@NonNull SuccessListener successListener);
}
