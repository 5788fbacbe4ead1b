/*
 * Turns GeoJSON geometry objects from org.json into GeoShape types, and single points back into
 * position arrays. parseGeometry dispatches on the type string and descends through helpers:
 * positions become points, point lists become line strings or rings, ring lists become polygons,
 * and GeometryCollection calls parseGeometry again for each member. A nested entry that fails to
 * parse is dropped without failing the whole parse, while a missing top-level array or an unknown
 * type yields null.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSON {

	public static GeoLatLng parsePoint(JSONArray json) {
		// Only two-element positions are accepted; a position carrying a third value gives null.
		if (json == null || json.length() != 2) {
			return null;
		}
		return GeoLatLng.fromJson(json);
	}
	
	public static JSONArray serializePoint(GeoLatLng point) throws JSONException {
		if (point == null) {
			return null;
		}
		return point.toJSONArray();
	}
	
	public static GeoShape parseGeometry(JSONObject json) {
		if (json == null) {
			return null;
		}
		
		// A missing type becomes the value undefined and is then treated like an unknown type.
		String type = json.optString("type", "undefined");
		if (type == null || type.equals("undefined")) {
			return null;
		}
		else if (type.equals("LineString")) {
			return parseLineString(json.optJSONArray("coordinates"));
		}
		else if (type.equals("MultiLineString")) {
			JSONArray jsonLineStrings = json.optJSONArray("coordinates");
			if (jsonLineStrings == null) {
				return null;
			}
			List<GeoLineString> lineStrings = new ArrayList<GeoLineString>();
			for (int i = 0; i < jsonLineStrings.length(); ++i) {
				GeoLineString lineString = parseLineString(jsonLineStrings.optJSONArray(i));
				if (lineString != null) {
					lineStrings.add(lineString);
				}
			}
			// A present coordinates array always gives a multi line string, even an empty one when
			// no line parses.
			return new GeoMultiLineString(lineStrings);
		}
		else if (type.equals("Polygon")) {
			return parsePolygon(json.optJSONArray("coordinates"));
		}
		else if (type.equals("MultiPolygon")) {
			return parseMultiPolygon(json.optJSONArray("coordinates"));
		}
		else if (type.equals("Point")) {
			return parsePoint(json.optJSONArray("coordinates"));
		}
		else if (type.equals("MultiPoint")) {
			List<GeoLatLng> points = parsePoints(json.optJSONArray("coordinates"));
			// parsePoints gives null only for a missing or empty array, so an array of unparseable
			// positions still produces an empty multi point.
			if (points == null) {
				return null;
			}
			return new GeoMultiPoint(points);
		}
		else if (type.equals("GeometryCollection")) {
			return parseGeometryCollection(json.optJSONArray("geometries"));
		}
		
		return null;
	}
	
	private static List<GeoLatLng> parsePoints(JSONArray json) {
		// Null lets callers detect a missing or empty array; invalid positions inside a non-empty
		// array are skipped, which can still leave the list empty.
		if (json == null || json.length() <= 0) {
			return null;
		}
		
		List<GeoLatLng> points = new ArrayList<GeoLatLng>();
		
		for (int i = 0; i < json.length(); ++i) {
			GeoLatLng point = parsePoint(json.optJSONArray(i));
			if (point != null) {
				points.add(point);
			}
		}
		
		return points;
	}
	
	private static GeoLinearRing parseLinearRing(JSONArray json) {
		List<GeoLatLng> points = parsePoints(json);
		if (points == null) {
			return null; 
		}
		return new GeoLinearRing(points);
	}
	
	private static GeoLineString parseLineString(JSONArray json) {
		List<GeoLatLng> points = parsePoints(json);
		if (points == null) {
			return null; 
		}
		return new GeoLineString(points);
	}
	
	private static GeoPolygon parsePolygon(JSONArray json) {
		if (json == null) {
			return null;
		}
		
		List<GeoLinearRing> rings = new ArrayList<GeoLinearRing>();
		
		for (int i = 0; i < json.length(); ++i) {
			GeoLinearRing ring = parseLinearRing(json.optJSONArray(i));
			if (ring != null) {
				rings.add(ring);
			}
		}
		
		// Rings keep their JSON order; ring arrays that fail to parse are left out, and zero rings
		// still gives a polygon.
		return new GeoPolygon(rings);
	}
	
	private static GeoMultiPolygon parseMultiPolygon(JSONArray json) {
		if (json == null) {
			return null;
		}
		
		List<GeoPolygon> polygons = new ArrayList<GeoPolygon>();
		
		for (int i = 0; i < json.length(); ++i) {
			GeoPolygon polygon = parsePolygon(json.optJSONArray(i));
			if (polygon != null) {
				polygons.add(polygon);
			}
		}
		
		return new GeoMultiPolygon(polygons);
	}
	
	private static GeoGeometryCollection parseGeometryCollection(JSONArray json) {
		if (json == null) {
			return null;
		}
		
		List<GeoShape> geometries = new ArrayList<GeoShape>();
		
		for (int i = 0; i < json.length(); ++i) {
			// optJSONObject gives null for a non-object entry, parseGeometry returns null for it,
			// and the entry is skipped.
			GeoShape geometry = parseGeometry(json.optJSONObject(i));
			if (geometry != null) {
				geometries.add(geometry);
			}
		}
		
		return new GeoGeometryCollection(geometries);
	}
	
}
