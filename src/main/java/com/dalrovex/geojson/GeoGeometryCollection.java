/*
 * Groups mixed shapes into one GeoShape by concatenating each member's outline lines and points
 * for the shared intersection tests. A point is contained when any member contains it, checked
 * only after the bounding box of all members' points admits it.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoGeometryCollection extends GeoShape {

	private List<GeoShape> geometries;
	
	public GeoGeometryCollection(List<GeoShape> geometries) {
		this.geometries = geometries;
	}

	public List<GeoShape> getGeometries() {
		return geometries;
	}

	@Override
	public List<GeoLineString> getLinesForIntersect() {
		List<GeoLineString> lines = new ArrayList<GeoLineString>();
		
		for (GeoShape geometry : geometries) {
			lines.addAll(geometry.getLinesForIntersect());
		}
		
		return lines;
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		List<GeoLatLng> points = new ArrayList<GeoLatLng>();
		
		for (GeoShape geometry : geometries) {
			points.addAll(geometry.getPointsForIntersect());
		}
		
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		if (!this.getBoundingBox().contains(point)) {
			return false;
		}
		
		for (GeoShape geometry : geometries) {
			if (geometry.contains(point)) {
				return true;
			}
		}
		
		return false;
	}

}
