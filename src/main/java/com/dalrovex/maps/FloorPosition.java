/*
 * Pairs a floor number with a GeoLatLng, parses it from JSON and serializes it back. subtract, add
 * and multiply change this object's position in place and return this for chaining; they never
 * change the floor. Callers therefore take copy() first when the original must survive. Equality
 * needs the exact same class, an identical floor and a position accepted by isEqualToLatLng.
 */
package com.dalrovex.maps;

import com.dalrovex.geojson.GeoLatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class FloorPosition {
    public float floor;
    public GeoLatLng position;

    public FloorPosition(float floor, GeoLatLng position) {
        this.floor = floor;
        this.position = position;
    }

    public static FloorPosition fromJson(Object object) {
        FloorPosition floorPosition = null;
        // Any input that is not a JSONObject, including null, yields null.
        if(object != null && object instanceof JSONObject) {
            JSONObject obj = (JSONObject)object;
            // The value -9999999.0 marks a missing floor. It is cast to float and compared with
            // the float literal, so both sides get the same rounding.
            float f = (float)obj.optDouble("floor", -9999999.0);
            if(f == -9999999.f) return null;
            GeoLatLng pos = GeoLatLng.fromJson(obj.optJSONArray("position"));
            // A missing or unparseable "position" array rejects the whole object.
            if(pos == null) return null;
            floorPosition = new FloorPosition(f, pos);
        }
        return floorPosition;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("position", position.toJSONArray());
        jsonObject.put("floor", floor);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "lat: " + position.lat + ", lng: " + position.lng + ", floor: " + floor;
    }

    public FloorPosition copy() {
        return new FloorPosition(this.floor, this.position.copy());
    }

    /**
     * This works on coordinates only. For example, (52.10, 5.20) minus (52.00, 5.00) leaves (0.10,
     * 0.20) in this object.
     */
    public FloorPosition subtract(FloorPosition pBloorPosition) {
        this.position.lat = this.position.lat - pBloorPosition.position.lat;
        this.position.lng = this.position.lng - pBloorPosition.position.lng;
        return this;
    }

    public FloorPosition add(FloorPosition pBloorPosition) {
        this.position.lat = this.position.lat + pBloorPosition.position.lat;
        this.position.lng = this.position.lng + pBloorPosition.position.lng;
        return this;
    }

    /**
     * Chaining gives interpolation: a.copy().subtract(b).multiply(0.5).add(b) computes (a - b) *
     * 0.5 + b, which is the midpoint of a and b.
     */
    public FloorPosition multiply(double pMultiplier) {
        this.position.lat = this.position.lat * pMultiplier;
        this.position.lng = this.position.lng * pMultiplier;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        if(object == this)
            return true;

        if(object == null || !object.getClass().equals(getClass()))
            return false;

        FloorPosition floorPosition = (FloorPosition)object;
        return equalsPosition(floorPosition);
    }

    @Override
    public int hashCode() {
        // Adding 0.0f turns -0.0f into +0.0f, so both zeros hash alike. This matches the ==
        // comparison in equalsPosition, which treats them as equal.
        return 31 * Float.hashCode(floor + 0.0f) + position.hashCode();
    }

    /**
     * Unlike equals, this accepts any FloorPosition, including subclasses.
     */
    public boolean equalsPosition(final FloorPosition pFloorPosition) {
        if (this == pFloorPosition) {
            return true;
        }

        if (pFloorPosition == null) {
            return false;
        }

        // When both share the same position object, the call to isEqualToLatLng is skipped.
        if((this.position == pFloorPosition.position || this.position.isEqualToLatLng(pFloorPosition.position)) == false) {
            return false;
        }

        return this.floor == pFloorPosition.floor;
    }
}
