/*
 * Builds an index of positioning surfaces from JSON and links each surface to its overlapping
 * neighbours. For every beacon it reads the RSSI and density surface lists, creates one
 * SurfaceMetaData per entry keyed by beacon, type and floor, and adds its footprint to a spatial
 * dictionary covering the database area. A second pass then queries that dictionary so each
 * surface records same-floor, same-type neighbours, pruned afterwards. The instance also holds the
 * loaded-surface bookkeeping that SurfaceMetaData updates while locking this object.
 */
package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
class SurfaceCache {
    static final Logger logger = LoggerFactory.getLogger(SurfaceCache.class);

    HashMap<SurfaceKey, SurfaceMetaData> surfacesByKey = new HashMap<>();
    int count = 0;
    /**
     * Running byte total of loaded surface images, raised and lowered only inside
     * SurfaceMetaData.setImageSurface while it holds this cache's lock.
     */
    int cacheBytes = 0;
    /**
     * Surfaces whose images count toward cacheBytes, scanned for the least recently accessed one
     * on eviction.
     */
    List<SurfaceMetaData> cachedSurfaces = new ArrayList<>();
    HashSet<BeaconIdentifier> beacons = new HashSet<>();
    private MovinMap map;

    SurfaceCache(MovinMap map, JSONObject surfaceData,
                 PositioningDatabase db) throws JSONException {
        this.map = map;

        // The dictionary's box spans the whole database area, centred at half its height
        // (latitude) and half its width (longitude) from the origin.
        GeoSpatialDictionary<SurfaceMetaData> dict =
                new GeoSpatialDictionary<>(
                        new GeoAABB(
                            new GeoLatLng(db.getHeight() / 2., db.getWidth() / 2.),
                            db.getWidth(), db.getHeight()
                        )
                );

        JSONArray beaconsJson = surfaceData.getJSONArray("beacons");
        for (int i = 0; i < beaconsJson.length(); ++i) {
            JSONObject beaconJson = beaconsJson.getJSONObject(i);
            BeaconIdentifier beacon = BeaconIdentifier.fromJson(beaconJson.getJSONObject("beacon"));
            beacons.add(beacon);

            JSONArray surfaces = beaconJson.getJSONArray("surfaces");
            JSONArray densitySurfaces = beaconJson.getJSONArray("densitySurfaces");

            addSurfaces(surfaces, beacon, SurfaceType.Rssi, dict);
            addSurfaces(densitySurfaces, beacon, SurfaceType.Density, dict);
        }

        // Neighbours are looked up only after every surface is in the dictionary, so surfaces
        // listed later can still be found by earlier ones.
        for (Map.Entry<SurfaceKey, SurfaceMetaData> kvp : surfacesByKey.entrySet()) {
            SurfaceKey key = kvp.getKey();
            SurfaceMetaData md = kvp.getValue();

            // Footprint is the surface's origin offset plus half its metric size; e.g. offsetX 10,
            // interval 0.5, width 40 gives centre x 20 and width 20.
            GeoAABB bb = new GeoAABB(
                    new GeoLatLng(
                            md.offsetY + (md.interval * md.height / 2.),
                            md.offsetX + (md.interval * md.width / 2.)
                    ),
                    md.interval * md.width,
                    md.interval * md.height
            );

            List<SurfaceMetaData> nearby = dict.query(bb, key.floor);

            for (SurfaceMetaData neighbour : nearby) {
                // The query also returns this surface, since it was added to the dictionary in
                // addSurfaces.
                if (neighbour.equals(md)) {
                    // We have found ourselves;
                    continue;
                }

                // RSSI and density surfaces are never linked as neighbours of each other.
                if (neighbour.key.surfaceType != key.surfaceType) {
                    // Surface of different type
                    continue;
                }

                md.nearbySurfaces.add(neighbour);
            }

            logger.debug("Current meta data has {} nearby surfaces.", md.nearbySurfaces.size());

            md.pruneNearbySurfaces();
        }
    }

    private void addSurfaces(JSONArray surfaces, BeaconIdentifier beacon,
                                    SurfaceType surfaceType,
                                    GeoSpatialDictionary<SurfaceMetaData> dict) throws JSONException {
        for (int i = 0; i < surfaces.length(); ++i) {
            JSONObject jsonSurface = surfaces.getJSONObject(i);
            double floor = jsonSurface.getDouble("floor");

            SurfaceKey key = new SurfaceKey(beacon, surfaceType, floor);
            SurfaceMetaData md = new SurfaceMetaData(jsonSurface, key, map, this);
            // A later JSON entry with the same beacon, type and floor replaces the earlier one in
            // this map.
            surfacesByKey.put(key, md);

            GeoAABB bb = new GeoAABB(
                    new GeoLatLng(
                            md.offsetY + (md.interval * md.height / 2.),
                            md.offsetX + (md.interval * md.width / 2.)
                    ),
                    md.interval * md.width,
                    md.interval * md.height
            );
            dict.add(md, bb, floor);
        }
    }
}
