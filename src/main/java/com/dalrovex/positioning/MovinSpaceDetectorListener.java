package com.dalrovex.positioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrovex.maps.MovinEntity;

/**
 * isValidSpace decides which spaces reach didDetectSpace. didDetectSpace itself may receive null,
 * so implementations must accept it.
 */
public interface MovinSpaceDetectorListener {

    /**
     * For a given space, the implementation decides if it should trigger the {@link #didDetectSpace(MovinEntity)} method.
     *
     * @param spaceType The space entity to check.
     * @return Whether the event needs to be triggered or not.
     */
    boolean isValidSpace(@NonNull MovinEntity spaceType);

    /**
     * Called when a new space is detected.
     *
     * @param currentSpace The current space.
     */
    void didDetectSpace(@Nullable MovinEntity currentSpace);
}
