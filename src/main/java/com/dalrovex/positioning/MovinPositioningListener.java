package com.dalrovex.positioning;

import com.dalrovex.maps.FloorPosition;

public interface MovinPositioningListener {
    void updatedPosition(FloorPosition position);

    void unknownLocation();

    void initializedPositioningEngine(boolean success, Exception error);
}
