package com.dalrovex.routing;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.utils.MutablePair;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinRoute {
    private static final Logger logger = LoggerFactory.getLogger(MovinRoute.class);

    private List<FloorPosition> path;
    private List<MovinRouteInstruction> instructions;
    private double distance;
    Object tag;

    /**
     * Reads the 'route' array and 'meta.distance' from JSON. Instructions stay null when a route
     * is built this way.
     */
    MovinRoute(JSONObject jsonObj) throws JSONException {
        path = new ArrayList<>();
        JSONArray pathArray = jsonObj.getJSONArray("route");
        for (int i = 0; i < pathArray.length(); i++) {
            path.add(FloorPosition.fromJson(pathArray.getJSONObject(i)));
        }

        distance = jsonObj.getJSONObject("meta").getDouble("distance");
    }

    MovinRoute(List<FloorPosition> path, double distance, List<MovinRouteInstruction> instructions) {
        this.path = path;
        this.distance = distance;
        this.instructions = instructions;
    }

    public List<FloorPosition> getPath() {
        return path;
    }

    public List<MovinRouteInstruction> getInstructions() {
        return instructions;
    }

    public double getDistance() {
        return distance;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Projects pos onto the nearest path segment on the same floor within maxSnapDistance meters.
     * Returns the snapped position and the index of that segment's first point. If no segment is
     * in range, returns pos itself with a null index.
     */
    public MutablePair<FloorPosition, Integer> snapToRoute(FloorPosition pos, double maxSnapDistance) {
        // assume x is long, y is lat
        // represent the intersection point of a line segment and a line perpendicular to the line that goes through pos;
        // every b(eta) describes a unique point in the line segment:
        // when b = 0.0 -> the intersection point is p1, the first point in the line segment
        // when b = 1.0 -> the intersection point is p2, the second point in the line segment
        // when b is in (0.0, 1.0) -> the intersection point is some point in between
        double b;
        // approximate conversion between meters and degrees
        double metric = 100000.0;
        // sadly, radius needs to be squared
        double radius = maxSnapDistance / metric;
        // Kept squared because it is compared with squared distances, so no square root is needed
        // per segment. Example: 5 m gives 0.00005 degrees, which squares to 2.5e-9.
        radius *= radius;
        // p1 of the line segment
        GeoLatLng p1;
        // p2 of the line segment
        GeoLatLng p2;

        // best values found so far
        double bestDistance = 0;
        GeoLatLng bestSnappedPoint = null;
        int bestPathIndex = 0;

        int index = 0;
        FloorPosition lastPos = null;
        for (FloorPosition position : path) {
            if (lastPos != null) {
                // Segments that touch another floor are skipped, so floor-change segments never
                // take a snap.
                if (
                        lastPos.floor == pos.floor &&
                        position.floor == pos.floor
                ) {
                    // If two consecutive points are equal, b becomes NaN, the distance comparison
                    // below fails, and that segment is never chosen.
                    p1 = lastPos.position;
                    p2 = position.position;

                    // [x1 y1] is p1, [x2 y2] is p2, [x3 y3] is the point we are considering snapping to the line [p1 p2]
                    b = ((pos.position.lng - p1.lng) * (p2.lng - p1.lng) + (pos.position.lat - p1.lat) * (p2.lat - p1.lat)) / ((p2.lng - p1.lng) * (p2.lng - p1.lng) + (p2.lat - p1.lat) * (p2.lat - p1.lat));
                    // clamp beta to 0-1 range
                    if (b < 0) b = 0;
                    else if (b > 1.0) b = 1.0;

                    // calculate snapped point
                    GeoLatLng snappedPoint = new GeoLatLng(
                            p1.lat + b * (p2.lat - p1.lat),
                            p1.lng + b * (p2.lng - p1.lng)
                    );

                    // calculate squared distance to snapped point
                    double distance = (pos.position.lat - snappedPoint.lat) * (pos.position.lat - snappedPoint.lat) + (pos.position.lng - snappedPoint.lng) * (pos.position.lng - snappedPoint.lng);
                    // A segment exactly at the radius is rejected. On equal distances the earlier
                    // segment wins.
                    if (distance < radius && (bestSnappedPoint == null || distance < bestDistance)) {
                        bestDistance = distance;
                        bestSnappedPoint = snappedPoint;
                        // index refers to the segment's second point at this moment, so the
                        // segment starts at index - 1.
                        bestPathIndex = index - 1;
                    }
                }
            }

            lastPos = position;
            index++;
        }

        if (bestSnappedPoint == null) {
            return new MutablePair<>(
                    pos,
                    null
            );
        }

        return new MutablePair<>(
                new FloorPosition(pos.floor, bestSnappedPoint),
                bestPathIndex
        );
    }
}
