package com.dalrovex.positioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * previousFloor is null on the first detection. currentFloor is annotated non-null and always
 * holds the new level.
 */
public interface MovinFloorDetectorListener {

    /**
     * Called when a new floor is detected.
     *
     * @param previousFloor The previous floor. (nullable, if there was no previous floor)
     * @param currentFloor  The current (new) floor.
     */
    void didDetectFloor(@Nullable Float previousFloor, @NonNull Float currentFloor);
}
