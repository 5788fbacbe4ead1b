/*
 * Holds a set of points as a GeoShape with no segments; a point is contained only when it exactly
 * matches a held point, after a bounding-box check rejects anything outside their span.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoMultiPoint extends GeoShape {
	
	private List<GeoLatLng> points;
	
	public GeoMultiPoint(List<GeoLatLng> points) {
		this.points = points;
	}
	
	public List<GeoLatLng> getPoints() {
		return points;
	}

	@Override
	public List<GeoLineString> getLinesForIntersect() {
		return new ArrayList<GeoLineString>();
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		if (!this.getBoundingBox().contains(point)) {
			return false;
		}
		
		for (GeoLatLng myPoint : points) {
			if (myPoint.contains(point)) {
				return true;
			}
		}
		
		return false;
	}

}
