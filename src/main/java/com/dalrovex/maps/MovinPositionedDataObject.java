/*
 * Data object whose floor position is parsed once from the same JSON in the constructor and kept
 * for reading.
 */
package com.dalrovex.maps;

import org.json.JSONObject;

public class MovinPositionedDataObject extends MovinDataObject {
    private FloorPosition position;

    public FloorPosition getPosition() {
        return position;
    }

    public MovinPositionedDataObject(JSONObject json) {
        super(json);

        position = FloorPosition.fromJson(json);
    }
}
