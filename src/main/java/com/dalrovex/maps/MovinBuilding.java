/*
 * A building feature that keeps a back-reference to its map. It also holds the entities built from
 * its "entities" array, and each entity is given this building as its parent.
 */
package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinBuilding extends MovinFeatureObject {
    private MovinMap map;
    private List<MovinEntity> entities;

    public MovinBuilding(MovinMap map, JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        this.map = map;
        this.entities = new ArrayList<MovinEntity>();
        JSONArray entityArray = jsonObject.optJSONArray("entities");
        // A missing array leaves the list empty. An element that is not an object makes
        // getJSONObject throw, and the whole constructor fails.
        if (entityArray != null) {
            for (int i = 0; i < entityArray.length(); i++) {
                this.entities.add(new MovinEntity(this, entityArray.getJSONObject(i)));
            }
        }
    }

    public String getDescription() {
        return properties.optString("description", "");
    }

    public MovinMap getMap() {
        return this.map;
    }

    public List<MovinEntity> getEntities() {
        return entities;
    }

}
