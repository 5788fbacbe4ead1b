/*
 * Wraps one beacon's JSON properties and keeps a link to the group that owns it. The identifier
 * and the optional list of shuffled identifiers are parsed once, at construction. Every other
 * getter reads properties directly and falls back to a default.
 */
package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovinBeacon extends MovinPositionedDataObject {
    private MovinBeaconGroup group;
    private BeaconIdentifier identifier;
    private List<BeaconIdentifier> shuffledIds;

    public MovinBeacon(MovinBeaconGroup group, JSONObject json) {
        super(json);
        this.properties = json;
        this.group = group;
        // The identifier comes from the same top-level object. It is null when uuid is missing or
        // malformed.
        this.identifier = BeaconIdentifier.fromJson(properties);
        JSONArray shuffledBeacons = json.optJSONArray("shuffledIds");
        // When the key is absent, shuffledIds stays null. That differs from an empty list, which
        // means the key was there but no entry parsed. Invalid entries are dropped silently.
        if(shuffledBeacons != null) {
            shuffledIds = new ArrayList<BeaconIdentifier>();
            for(int i = 0; i < shuffledBeacons.length(); i++) {
                BeaconIdentifier beaconIdentifier =  BeaconIdentifier.fromJson(shuffledBeacons.optJSONObject(i));
                if(beaconIdentifier != null) shuffledIds.add(beaconIdentifier);
            }
        }
    }

    public int getReferenceId() {
        try {
            // getInt throws when the key is missing or not numeric, and -1 is returned in that
            // case.
            return properties.getInt("referenceID");
        }
        catch(Exception ex) {
            return -1;
        }
    }

    public MovinBeaconGroup getGroup() {
        return group;
    }

    public String getBeaconCode() {
        return properties.optString("beaconCode", "");
    }

    public BeaconIdentifier getIdentifier() {
        return identifier;
    }

    public String getStatus() {
        return properties.optString("status", "pending");
    }

    public String getType() {
        return properties.optString("type", "beacon");
    }

    public boolean isShuffled() {
        return properties.optBoolean("shuffled", false);
    }

    public List<BeaconIdentifier> getShuffledIds() {
        return shuffledIds;
    }

}
