package com.dalrovex.maps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A space or object of a building, such as a room, a stair or a point of interest.
 */
public class MovinEntity extends MovinFlooredFeatureObject {
    private MovinBuilding building;
    private MovinEntitySubType subType;

    public MovinEntity(MovinBuilding building, JSONObject json) throws JSONException {
        super(json);
        this.building = building;
        String subTypeName = properties.optString("subType", "");
        subType = building.getMap().getSubTypes().get(subTypeName);
        if (subType == null)
            subType = new MovinEntitySubType(subTypeName, "Undefined");
    }

    public MovinBuilding getBuilding() {
        return building;
    }

    public MovinEntitySubType getSubType() {
        return subType;
    }
}
