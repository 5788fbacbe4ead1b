/*
 * Bundles several open paths into one GeoShape: its intersect lines are the held list itself and
 * its points are all paths' points concatenated in order. It encloses no area, so contains is
 * always false.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;
import java.util.List;

public class GeoMultiLineString extends GeoShape {

	private List<GeoLineString> lineStrings;
	
	public GeoMultiLineString(List<GeoLineString> lineStrings) {
		this.lineStrings = lineStrings;
	}
	public List<GeoLineString> getLineStrings() {
		return lineStrings;
	}

	@Override
	public List<GeoLineString> getLinesForIntersect() {
		return lineStrings;
	}

	@Override
	public List<GeoLatLng> getPointsForIntersect() {
		List<GeoLatLng> points = new ArrayList<GeoLatLng>();
		for (GeoLineString lineString : lineStrings) {
			points.addAll(lineString.getPointsForIntersect());
		}
		return points;
	}

	@Override
	public boolean contains(GeoLatLng point) {
		return false;
	}

}
