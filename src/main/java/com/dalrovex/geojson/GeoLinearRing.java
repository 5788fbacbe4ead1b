/*
 * Holds a ring of points and tests containment by ray casting: it counts how many ring edges,
 * including the closing edge from the last point back to the first, cross a segment running east
 * from the point, and an odd count means inside.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoLinearRing extends GeoShape {

	private List<GeoLatLng> points;
	
	public GeoLinearRing(List<GeoLatLng> points) {
		this.points = points;
	}
	public List<GeoLatLng> getPoints() {
		return points;
	}

	@Override
	public List<GeoLineString> getLinesForIntersect() {
		if (points == null || points.size() == 0) {
			return new ArrayList<GeoLineString>();
		}
		
		List<GeoLatLng> geoPoints = new ArrayList<GeoLatLng>(points);
		// The first point is repeated so the line string also includes the closing edge.
		geoPoints.add(points.get(0));
		
		List<GeoLineString> lines = new ArrayList<GeoLineString>();
		lines.add(new GeoLineString(geoPoints));
		return lines;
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
		
		// Adding 10000 degrees of longitude puts the segment's far end beyond any real coordinate,
		// so it crosses every edge east of the point.
		GeoLatLng destination = new GeoLatLng(point.lat, point.lng + 10000.0f);
		
		int intersections = 0;
		
		for (int i = 0; i < points.size(); ++i) {
			GeoLatLng firstPoint = points.get(i);
			GeoLatLng secondPoint;
			if (i == points.size() - 1) {
				secondPoint = points.get(0);
			}
			else {
				secondPoint = points.get(i + 1);
			}
			
			if (GeoUtility.linesIntersect(firstPoint, secondPoint, destination, point)) {
				intersections += 1;
			}
		}
		
		return (intersections % 2 != 0);
	}

}
