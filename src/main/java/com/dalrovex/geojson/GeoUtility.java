/*
 * Static helpers for segment intersection, great-circle distance, metre offsets, angle ranges and
 * rotated rectangles, with distances scaled by EARTH_R.
 */
package com.dalrovex.geojson;

import java.util.ArrayList;

public class GeoUtility {
  public static final double EARTH_R = 6378137;
  public static final double M_180_PI = 180 / Math.PI;

  public static boolean linesIntersect(GeoLatLng a, GeoLatLng b, GeoLatLng c, GeoLatLng d) {
    double s1_x = b.lat - a.lat;
    double s1_y = b.lng - a.lng;
    double s2_x = d.lat - c.lat;
    double s2_y = d.lng - c.lng;

    // s and t are the crossing point's fractions along the two segments, and both must lie in
    // [0,1] for the segments to cross. Parallel segments make the denominator zero, which gives an
    // infinite or NaN value and so returns false.
    double s = (-s1_y * (a.lat - c.lat) + s1_x * (a.lng - c.lng)) / (-s2_x * s1_y + s1_x * s2_y);
    double t = ( s2_x * (a.lng - c.lng) - s2_y * (a.lat - c.lat)) / (-s2_x * s1_y + s1_x * s2_y);

    return (s >= 0 && s <= 1 && t >= 0 && t <= 1);
  }

  public static double calculateLength(GeoLatLng pos1, GeoLatLng pos2) {
    double dLat = (pos2.lat - pos1.lat) * Math.PI / 180.0;
    double dLon = (pos2.lng - pos1.lng) * Math.PI / 180.0;

    // Haversine formula on degree inputs. One degree of latitude at equal longitude gives c ≈
    // 0.017453, or about 111,319 metres.
    double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
           Math.cos(pos1.lat * Math.PI / 180.0) * Math.cos(pos2.lat * Math.PI / 180.0) *
           Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
    double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    return GeoUtility.EARTH_R * c;
}

  public static GeoLatLng calculateOffset(GeoLatLng point, double dNorth, double dEast)
  {
    // Flat offset: 1000 m north adds 1000 / 6378137 rad ≈ 0.00898°. East metres are divided by
    // EARTH_R·cos(lat), so shifts near the poles grow very large.
    return new GeoLatLng
      (
          point.lat + dNorth / GeoUtility.EARTH_R * GeoUtility.M_180_PI,
          point.lng + dEast / (GeoUtility.EARTH_R * Math.cos(Math.PI * point.lat / 180)) * GeoUtility.M_180_PI
          );
  }

  public static boolean isAngleBetween(double angle, double angle1, double angle2) {
    angle = normalizeAngle(angle);
    angle1 = normalizeAngle(angle1);
    angle2 = normalizeAngle(angle2);

    if (angle1 < angle2) {
      return (angle1 <= angle && angle <= angle2);
    }

    // When angle1 is not below angle2 the range wraps through 0: 350 to 10 accepts 5, and equal
    // bounds accept every angle.
    return (angle1 <= angle || angle <= angle2);
  }

  public static double normalizeAngle(double angle)
  {
      while (angle < 0)
          angle += 360.0;
      while (angle >= 360.0)
          angle -= 360.0;
      return angle;
  }

  public static GeoPolygon createPolygon(GeoLatLng origin, double w, double h, double angle) {
    // angle in rad, width/height in meters

    double w2 = w / 2.0;
    double h2 = h / 2.0;

    // Negating makes a positive angle turn the rectangle clockwise on a north-up map. At π/2 the
    // north-east corner (north h2, east w2) moves to north -w2, east h2.
    angle = -angle;

    double sinA = Math.sin(angle);
    double cosA = Math.cos(angle);

    ArrayList<GeoLatLng> points = new ArrayList<GeoLatLng>();
    // At angle 0 the corners run north-east, south-east, south-west, north-west of origin.
    points.add(GeoUtility.calculateOffset(origin, h2 * cosA + w2 * sinA, w2 * cosA - h2 * sinA));
    points.add(GeoUtility.calculateOffset(origin, -h2 * cosA + w2 * sinA, w2 * cosA + h2 * sinA));
    points.add(GeoUtility.calculateOffset(origin, -h2 * cosA - w2 * sinA, -w2 * cosA + h2 * sinA));
    points.add(GeoUtility.calculateOffset(origin, h2 * cosA - w2 * sinA, -w2 * cosA - h2 * sinA));

    GeoLinearRing ring = new GeoLinearRing(points);
    ArrayList<GeoLinearRing> rings = new ArrayList<GeoLinearRing>();
    rings.add(ring);
    return new GeoPolygon(rings);
  }
}
