package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of beacons of a map, as the beacon groups endpoint gives it.
 */
public class MovinBeaconGroup extends MovinDataObject {
    private MovinMap map;
    private List<MovinBeacon> beacons = new ArrayList<>();

    public MovinBeaconGroup(MovinMap map, JSONObject json) {
        super(json);
        this.map = map;
        JSONArray beaconsJson = json.optJSONArray("beacons");
        if (beaconsJson != null) {
            for (int i = 0; i < beaconsJson.length(); i++) {
                JSONObject beaconJson = beaconsJson.optJSONObject(i);
                if (beaconJson != null)
                    beacons.add(new MovinBeacon(this, beaconJson));
            }
        }
    }

    public MovinMap getMap() {
        return map;
    }

    public List<MovinBeacon> getBeacons() {
        return beacons;
    }
}
