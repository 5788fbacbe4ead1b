/*
 * Combines polygons into one GeoShape by concatenating each polygon's ring outlines and points. A
 * point is contained when any polygon contains it, tested only after the combined bounding box
 * admits it.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoMultiPolygon extends GeoShape {

	private List<GeoPolygon> polygons;
	
	public GeoMultiPolygon(List<GeoPolygon> polygons) {
		this.polygons = polygons;
	}
	public List<GeoPolygon> getPolygons() {
		return polygons;
	}

	@Override
	public List<GeoLineString> getLinesForIntersect() {
		List<GeoLineString> lines = new ArrayList<GeoLineString>();
		
		for (GeoShape polygon : polygons) {
			lines.addAll(polygon.getLinesForIntersect());
		}
		
		return lines;
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		List<GeoLatLng> points = new ArrayList<GeoLatLng>();
		
		for (GeoShape polygon : polygons) {
			points.addAll(polygon.getPointsForIntersect());
		}
		
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		if (!this.getBoundingBox().contains(point)) {
			return false;
		}
		
		// Polygons are tested one by one and the first hit returns, so overlapping polygons need
		// no merging.
		for (GeoPolygon polygon : polygons) {
			if (polygon.contains(point)) {
				return true;
			}
		}
		
		return false;
	}

}
