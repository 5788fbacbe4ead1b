/*
 * Loads beacon groups from a JSON array and exposes their beacons through a spatial sub provider.
 * The base class calls handleData when its download completes. handleData builds fresh lists and a
 * fresh index locally and assigns them to the fields only at the end, so a JSON error partway
 * through leaves the earlier data in place.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinBeacon;
import com.dalrovex.maps.MovinBeaconGroup;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconsDataProvider extends MapDataProvider {
    private List<MovinBeaconGroup> beaconGroups;
    private FeatureObjectSubProvider<MovinBeacon> beacons;

    public FeatureObjectSubProvider<MovinBeacon> getBeacons() {
        return beacons;
    }

    public BeaconsDataProvider(MovinMap map, int requestType, int checkId, String url, String cachePath) {
        super(map, requestType, checkId, url, cachePath);
        beacons = new FeatureObjectSubProvider<>(this);
    }

    /**
     * Starts or joins the shared download. On failure the listener gets null with the exception;
     * on success it gets the groups that handleData parsed.
     */
    public void getBeaconGroups(GetDataListener<List<MovinBeaconGroup>> listener) {
        download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                listener.onGetData(success ? beaconGroups : null, e);
            }
        });
    }

    @Override
    protected void handleData(Object retrieved) throws JSONException {
        List<MovinBeaconGroup> beaconGroups = new ArrayList<>();
        List<MovinBeacon> beacons = new ArrayList<>();
        GeoAABB bounds;
        // The index area is built from the map bounding box origin with double its width and
        // height. For example, a 100 by 60 box gives 200 by 120.
        bounds = new GeoAABB(getMap().getGeometry().getBoundingBox().getOrigin(), getMap().getGeometry().getBoundingBox().getWidth() * 2, getMap().getGeometry().getBoundingBox().getHeight() * 2);

        GeoSpatialDictionary<MovinBeacon> beaconDictionary = new GeoSpatialDictionary<>(bounds);


        JSONArray array = (JSONArray) retrieved;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            MovinBeaconGroup beaconGroup = new MovinBeaconGroup(getMap(), obj);
            beaconGroups.add(beaconGroup);
            // Beacons from every group are gathered first and indexed in the second pass below.
            beacons.addAll(beaconGroup.getBeacons());

            if (getMap().shouldPrecacheImages()) {
                beaconGroup.precacheImages();
                for (MovinBeacon b : beaconGroup.getBeacons()) {
                    b.precacheImages();
                }
            }
        }

        for (MovinBeacon b : beacons) {
            // Beacons without a position or coordinate stay in the object list but are left out of
            // the spatial index.
            if (b.getPosition() == null || b.getPosition().position == null)
                continue;
            beaconDictionary.add(b, b.getPosition().position, b.getPosition().floor);
        }

        this.beaconGroups = beaconGroups;
        this.beacons.objects = beacons;
        this.beacons.dictionary = beaconDictionary;
    }
}
