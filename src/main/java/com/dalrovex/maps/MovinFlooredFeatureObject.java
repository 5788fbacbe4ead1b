/*
 * A feature object that exposes its "floor" property as a double, which is NaN when missing or not
 * numeric.
 */
package com.dalrovex.maps;

import org.json.JSONObject;

public class MovinFlooredFeatureObject extends MovinFeatureObject {

    public double getFloor() {
        return properties.optDouble("floor");
    }

    public MovinFlooredFeatureObject(JSONObject json) {
        super(json);
    }
}
