package com.dalrovex.maps;

import com.dalrovex.geojson.GeoJSON;
import com.dalrovex.geojson.GeoShape;

import org.json.JSONObject;

/**
 * A GeoJSON Feature of the map data.
 */
public class MovinFeatureObject extends MovinDataObject {
    private GeoShape geometry;

    public MovinFeatureObject(JSONObject json) {
        super(json);
        JSONObject geometryJson = json.optJSONObject("geometry");
        if (geometryJson != null)
            geometry = GeoJSON.parseGeometry(geometryJson);
    }

    public GeoShape getGeometry() {
        return geometry;
    }
}
