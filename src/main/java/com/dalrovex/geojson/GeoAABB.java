/*
 * Models an axis-aligned rectangle in latitude and longitude, given by a centre point, a full
 * width in longitude and a full height in latitude. The constructor derives the four edges and the
 * area once; intersects and distanceToPoint read those stored edges, while contains and the corner
 * list recompute from the origin and half sizes. As a GeoShape it supplies four corners and one
 * closed outline for the shared intersection tests, and it is the box type every shape's
 * getBoundingBox returns.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoAABB extends GeoShape {

	private GeoLatLng origin;
	private double width;
	private double height;
	
	private double leftLng;
	private double topLat;
	private double rightLng;
	private double bottomLat;
	
	private double size;
	
	public GeoAABB(GeoLatLng origin, double width, double height) {
		this.origin = origin;
		this.width = width;
		this.height = height;
		
		// Half sizes put the origin at the centre: origin lng 10 with width 4 gives edges 8 and
		// 12.
		this.leftLng = origin.lng - (width / 2.0f);
		this.rightLng = origin.lng + (width / 2.0f);
		this.topLat = origin.lat + (height / 2.0f);
		this.bottomLat = origin.lat - (height / 2.0f);
		this.size = width * height;
	}
	
	public boolean intersects(GeoAABB other) {
		// Every comparison is inclusive, so boxes that only touch count as overlapping; they are
		// apart only when one lies wholly left, right, above or below the other.
		return (this.leftLng <= other.rightLng && this.rightLng >= other.leftLng && this.topLat >= other.bottomLat && this.bottomLat <= other.topLat);
	}
	
	@Override
	public List<GeoLineString> getLinesForIntersect() {
		List<GeoLatLng> points = getPointsForIntersect();
		List<GeoLatLng> geoPoints = new ArrayList<GeoLatLng>();
		
		// The first corner is appended again at the end so the line string closes the rectangle
		// into four edges.
		geoPoints.add(points.get(0));
		geoPoints.add(points.get(1));
		geoPoints.add(points.get(2));
		geoPoints.add(points.get(3));
		geoPoints.add(points.get(0));
		
		List<GeoLineString> lines = new ArrayList<GeoLineString>();
		lines.add(new GeoLineString(geoPoints));
		return lines;
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		List<GeoLatLng> points = new ArrayList<GeoLatLng>();
		
		// Corners go bottom-left, bottom-right, top-right, top-left, so consecutive entries share
		// an edge.
		points.add(new GeoLatLng(origin.lat - (height / 2.0f), origin.lng - (width / 2.0f)));
		points.add(new GeoLatLng(origin.lat - (height / 2.0f), origin.lng + (width / 2.0f)));
		points.add(new GeoLatLng(origin.lat + (height / 2.0f), origin.lng + (width / 2.0f)));
		points.add(new GeoLatLng(origin.lat + (height / 2.0f), origin.lng - (width / 2.0f)));
		
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		return (Math.abs(point.lat - origin.lat) <= height / 2.0f && Math.abs(point.lng - origin.lng) <= width / 2.0f);
	}
	
	public GeoLatLng getOrigin() {
		return origin;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getLeftLng() {
		return leftLng;
	}

	public double getRightLng() {
		return rightLng;
	}

	public double getTopLat() {
		return topLat;
	}

	public double getBottomLat() {
		return bottomLat;
	}

	public double getSize() {
		return size;
	}

	public double distanceToPoint(GeoLatLng point) {
		if (this.contains(point)) {
			return 0;
		}
		
		// Clamping each coordinate into the box range gives the nearest box point: edges lat 0..2
		// and lng 0..2 with point (lat 5, lng 1) clamp to (2, 1).
		double lat = Math.max(Math.min(point.lat, topLat), bottomLat);
		double lng = Math.max(Math.min(point.lng, rightLng), leftLng);
		return new GeoLatLng(lat, lng).distanceToPoint(point);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GeoAABB)) {
			return false;
		}
		return isEqualToGeoAABB((GeoAABB) o);
	}

	public boolean isEqualToGeoAABB(GeoAABB geoAabb) {
		if (geoAabb == null) {
			return false;
		}
		return this.origin.isEqualToLatLng(geoAabb.origin) && this.width == geoAabb.width && this.height == geoAabb.height;
	}

}
