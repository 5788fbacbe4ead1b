/*
 * Represents a polygon as a list of rings whose outlines and points feed the shared intersection
 * tests. Containment counts how many rings contain the point and treats an odd count as inside, so
 * a point inside the outer ring and inside one hole counts 2 and is outside.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoPolygon extends GeoShape {
	
	private List<GeoLinearRing> rings;
	
	public GeoPolygon(List<GeoLinearRing> rings) {
		this.rings = rings;
	}
	public List<GeoLinearRing> getRings() {
		return rings;
	}

	@Override
	public List<GeoLineString> getLinesForIntersect() {
		List<GeoLineString> lines = new ArrayList<GeoLineString>();
		
		for (GeoLinearRing ring : rings) {
			lines.addAll(ring.getLinesForIntersect());
		}
		
		return lines;
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		List<GeoLatLng> points = new ArrayList<GeoLatLng>();
		
		for (GeoLinearRing ring : rings) {
			points.addAll(ring.getPointsForIntersect());
		}
		
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		if (!this.getBoundingBox().contains(point)) {
			return false;
		}
		
		int intersections = 0;
		
		for (GeoLinearRing ring : rings) {
			if (ring.contains(point)) {
				intersections += 1;
			}
		}
		
		return (intersections % 2 != 0);
	}
	
}
