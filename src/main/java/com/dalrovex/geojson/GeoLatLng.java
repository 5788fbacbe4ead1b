/*
 * Represents one coordinate and is also the smallest GeoShape, whose only intersect point is
 * itself and which has no segments. It reads and writes GeoJSON positions, which put longitude
 * first, and offers two great-circle distance formulas using different radius constants. Equality
 * is exact on both coordinates, with hashCode normalising signed zero to stay consistent with it.
 */
package com.dalrovex.geojson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class GeoLatLng extends GeoShape implements Serializable {

	/**
	 * Scaled by 1000 in distanceBetween; distanceToPoint uses GeoUtility.EARTH_R instead.
	 */
	private static double earthRadius = 6371.16;
	
	public double lat;
	public double lng;
	
	public static GeoLatLng fromJson(Object json) {
		if (!(json instanceof JSONArray)) {
			return null;
		}
		JSONArray latlngJson = (JSONArray) json;
		if (latlngJson.length() < 2) {
			return null;
		}
		// Index 1 is latitude and index 0 longitude, the GeoJSON order; optDouble yields NaN for
		// missing or non-numeric values, which the next check rejects.
		double lat = latlngJson.optDouble(1);
		double lng = latlngJson.optDouble(0);
		if (Double.isNaN(lat) || Double.isNaN(lng)) {
			return null;
		}
		return new GeoLatLng(lat, lng);
	}
	
	public GeoLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double distanceBetween(GeoLatLng otherLatLng) {
		double dLat = Math.toRadians(otherLatLng.lat - this.lat);
		double dLng = Math.toRadians(otherLatLng.lng - this.lng);

		// Haversine term: for two equator points 90 degrees of longitude apart, a is 0.5 and c is
		// pi/2.
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(otherLatLng.lat)) * Math.cos(Math.toRadians(this.lat)) * Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0f - a));
		return earthRadius * c * 1000.0f;
	}
	
	public JSONArray toJSONArray() throws JSONException {
		JSONArray array = new JSONArray();
		// Written longitude first so fromJson reads the array back to the same point.
		array.put(0, lng);
		array.put(1, lat);
		return array;
	}
	
	public GeoLatLng copy() {
		return new GeoLatLng(lat, lng);
	}
	
	@Override
	public List<GeoLineString> getLinesForIntersect() {
		return new ArrayList<GeoLineString>();
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		List<GeoLatLng> points = new ArrayList<GeoLatLng>();
		// The list holds this instance itself, so callers share it rather than a copy.
		points.add(this);
		return points;
	}

	/**
	 * Haversine distance in meters with a radius of GeoUtility.EARTH_R. A null point gives
	 * Double.MAX_VALUE, so it loses any nearest-point comparison.
	 */
	public double distanceToPoint(GeoLatLng point) {
		if (point == null) {
			return Double.MAX_VALUE;
		}
		
		double dLat = ((point.lat - this.lat) * Math.PI) / 180.0f;
		double dLng = ((point.lng - this.lng) * Math.PI) / 180.0f;

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos((this.lat * Math.PI) / 180.0f) * Math.cos((point.lat * Math.PI) / 180.0f) * Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0f - a));
		return GeoUtility.EARTH_R * c;
	}
	
	@Override
	public boolean contains(GeoLatLng point) {
		// A point contains only an exactly equal coordinate; any difference, however small, fails.
		return (this.lat == point.lat && this.lng == point.lng);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GeoLatLng)) {
			return false;
		}
		return isEqualToLatLng((GeoLatLng) o);
	}

	/**
	 * Adding 0.0 turns -0.0 into 0.0, which equals treats as the same coordinate.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(lat + 0.0, lng + 0.0);
	}

	public boolean isEqualToLatLng(GeoLatLng geoLatlng) {
		if (geoLatlng == null) {
			return false;
		}
		return this.lat == geoLatlng.lat && this.lng == geoLatlng.lng;
	}
	
}
