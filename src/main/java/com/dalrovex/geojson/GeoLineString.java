/*
 * Holds an ordered point list as an open path: it reports itself as its only line and its held
 * points as its points, and contains is false because a path encloses no area.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoLineString extends GeoShape {
	
	private List<GeoLatLng> points;
	
	public GeoLineString(List<GeoLatLng> points) {
		this.points = points;
	}
	
	public List<GeoLatLng> getPoints() {
		return points;
	}

	@Override
	public List<GeoLineString> getLinesForIntersect() {
		ArrayList<GeoLineString> lines = new ArrayList<GeoLineString>();
		lines.add(this);
		return lines;
	}
	
	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		return false;
	}
	
}
