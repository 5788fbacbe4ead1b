/*
 * Parses the "buildings" array of a JSON object into buildings and their entities, and publishes
 * each set through its own spatial sub provider. Both sub providers share this provider's
 * download, so a request made through either one fetches and parses both sets. New lists and
 * indexes are built locally and assigned only after parsing succeeds, so a JSON error leaves the
 * earlier data in place.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.MovinBuilding;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataDataProvider extends MapDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(MapDataDataProvider.class);

    private FeatureObjectSubProvider<MovinBuilding> buildings;
    private FeatureObjectSubProvider<MovinEntity> entities;

    public FeatureObjectSubProvider<MovinBuilding> getBuildings() {
        return buildings;
    }

    public FeatureObjectSubProvider<MovinEntity> getEntities() {
        return entities;
    }

    public MapDataDataProvider(MovinMap map, int requestType, int checkId, String url, String cachePath) {
        super(map, requestType, checkId, url, cachePath);
        buildings = new FeatureObjectSubProvider<>(this);
        entities = new FeatureObjectSubProvider<>(this);
    }

    @Override
    protected void handleData(Object retrieved) throws JSONException {
        JSONObject jsonObject = (JSONObject) retrieved;
        List<MovinBuilding> buildingsArray = new ArrayList<>();

        List<MovinEntity> allEntities = new ArrayList<>();

        GeoAABB bounds;
        // Both indexes cover the same area: the map bounding box origin with double its width and
        // height.
        bounds = new GeoAABB(getMap().getGeometry().getBoundingBox().getOrigin(), getMap().getGeometry().getBoundingBox().getWidth() * 2, getMap().getGeometry().getBoundingBox().getHeight() * 2);

        GeoSpatialDictionary<MovinBuilding> buildingsDictionary = new GeoSpatialDictionary<>(bounds);
        GeoSpatialDictionary<MovinEntity> entitiesDictionary = new GeoSpatialDictionary<>(bounds);

        JSONArray array = jsonObject.getJSONArray("buildings");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            MovinBuilding building = new MovinBuilding(getMap(), obj);
            // Every building is stored under floor 0, whereas entities below use their own floor.
            buildingsDictionary.add(building, building.getGeometry(), 0);
            buildingsArray.add(building);

            // Entities are collected only through their buildings.
            allEntities.addAll(building.getEntities());

            if (getMap().shouldPrecacheImages()) {
                building.precacheImages();
                for (MovinEntity entity : building.getEntities()) {
                    entity.precacheImages();
                }
            }
        }

        // Entities are indexed by geometry on their own floor, after every building has been
        // parsed.
        for (MovinEntity entity : allEntities) {
            entitiesDictionary.add(entity, entity.getGeometry(), entity.getFloor());
        }

        logger.debug("Loaded {} entities and {} buildings", allEntities.size(), buildingsArray.size());
        // These fields are assigned last, once all parsing has succeeded. The log above reads, for
        // example, "Loaded 120 entities and 3 buildings".
        this.entities.objects = allEntities;
        this.entities.dictionary = entitiesDictionary;
        this.buildings.objects = buildingsArray;
        this.buildings.dictionary = buildingsDictionary;
    }
}
