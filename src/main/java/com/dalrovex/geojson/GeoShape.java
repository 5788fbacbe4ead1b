/*
 * Base for all geometry types, giving them a bounding box and intersection tests built on the
 * three abstract methods. Subclasses supply outline segments as line strings, sample points and a
 * point containment rule; the base class computes each list once per instance and reuses it, so a
 * shape's points must not change after first use. intersects checks bounding boxes first, then
 * tests every outline segment against the other shape's segments, and finally tests containment of
 * one point from each shape to catch one lying wholly inside the other.
 */
package com.dalrovex.geojson;

import java.util.List;

public abstract class GeoShape {
	
	private GeoAABB boundingBox;
	
	private List<GeoLineString> linesForIntersectCache;
	private List<GeoLatLng> pointsForIntersectCache;

	public abstract List<GeoLineString> getLinesForIntersect();
	public abstract List<GeoLatLng> getPointsForIntersect();
	public abstract boolean contains(GeoLatLng point);
	
	public GeoAABB getBoundingBox() {
		if (boundingBox != null) {
			return boundingBox;
		}
		
		if (this instanceof GeoAABB) {
			// A box is its own bounding box, which also avoids building a new box from its own
			// corners.
			boundingBox = (GeoAABB) this;
			return boundingBox;
		}

		boolean first = true;
		
		// With no points the loop never runs and the box sits at 0,0 with zero size.
		double minLat = 0.0f;
		double maxLat = 0.0f;
		double minLng = 0.0f;
		double maxLng = 0.0f;

		for (GeoLatLng point : getPointsForIntersectCached()) {
			if (first) {
				minLng = point.lng;
			}
			else {
				minLng = Math.min(minLng, point.lng);
			}
			if (first) {
				maxLng = point.lng;
			}
			else {
				maxLng = Math.max(maxLng, point.lng);
			}
			if (first) {
				maxLat = point.lat;
			}
			else {
				maxLat = Math.max(maxLat, point.lat);
			}
			if (first) {
				minLat = point.lat;
			}
			else {
				minLat = Math.min(minLat, point.lat);
			}
			
			first = false;
		}
		
		// Points (lat 1, lng 2) and (lat 5, lng 8) give origin (3, 5), width 6 and height 4.
		boundingBox = new GeoAABB(new GeoLatLng((maxLat + minLat) / 2.0f, (maxLng + minLng) / 2.0f), 
								  Math.abs(maxLng - minLng), 
								  Math.abs(maxLat - minLat));
		return boundingBox;
	}
	
	protected List<GeoLineString> getLinesForIntersectCached() {
		if (linesForIntersectCache == null) {
			linesForIntersectCache = getLinesForIntersect();
		}
		return linesForIntersectCache;
	}

	protected List<GeoLatLng> getPointsForIntersectCached() {
		if (pointsForIntersectCache == null) {
			pointsForIntersectCache = getPointsForIntersect();
		}
		return pointsForIntersectCache;
	}
	
	public boolean intersects(GeoLatLng from, GeoLatLng to) {
		for (GeoLineString line : getLinesForIntersectCached()) {
			// Each pair of consecutive points is one segment, so a line of n points gives n-1
			// segments and a single-point line gives none.
			for (int i = 0; i < line.getPoints().size() - 1; ++i) {
				GeoLatLng segmentFrom = line.getPoints().get(i);
				GeoLatLng segmentTo = line.getPoints().get(i + 1);
				if (GeoUtility.linesIntersect(segmentFrom, segmentTo, from, to)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean intersects(GeoShape otherShape) {
		if (otherShape == null || !this.getBoundingBox().intersects(otherShape.getBoundingBox())) {
			return false;
		}
		
		for (GeoLineString line : getLinesForIntersectCached()) {
			for (int i = 0; i < line.getPoints().size() - 1; ++i) {
				GeoLatLng segmentFrom = line.getPoints().get(i);
				GeoLatLng segmentTo = line.getPoints().get(i + 1);
				if (otherShape.intersects(segmentFrom, segmentTo)) {
					return true;
				}
			}
		}
		
		// With no crossing edges the shapes are either nested or apart, so one point from each
		// settles which.
		GeoLatLng pointFromThis = (getPointsForIntersectCached().size() == 0 ? null : getPointsForIntersectCached().get(0));
		GeoLatLng pointFromOther = (otherShape.getPointsForIntersectCached().size() == 0 ? null : otherShape.getPointsForIntersectCached().get(0));
		
		if ((pointFromThis != null && otherShape.contains(pointFromThis)) || (pointFromOther != null && this.contains(pointFromOther))) {
			return true;
		}
		
		return false;
	}
	
	public boolean containsShape(GeoShape otherShape) {
		// Every sample point of the other shape must lie inside; a shape with no points counts as
		// contained.
		for (GeoLatLng point : otherShape.getPointsForIntersectCached()) {
			if (!this.contains(point)) {
				return false;
			}
		}
		
		return true;
	}
	
	public double distanceToPoint(GeoLatLng point) {
		// Measures to the bounding box centre, not to the nearest edge.
		return getBoundingBox().getOrigin().distanceToPoint(point);
	}
	
}
