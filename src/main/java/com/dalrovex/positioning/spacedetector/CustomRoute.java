/*
 * Holds a route result: its positions, distance, and an adjacency flag, which the two-argument
 * constructor leaves false.
 */
package com.dalrovex.positioning.spacedetector;

import com.dalrovex.maps.FloorPosition;

import java.util.List;

public class CustomRoute {
    private List<FloorPosition> path;
    private double distance;
    /**
     * Adjacent routes are built with distance 0.0, and RouteBasedSpaceDetector treats their travel
     * time as zero.
     */
    private boolean adjacent;

    public CustomRoute(List<FloorPosition> path, double distance) {
        this.path = path;
        this.distance = distance;
    }

    public CustomRoute(List<FloorPosition> path, double distance, boolean adjacent) {
        this.path = path;
        this.distance = distance;
        this.adjacent = adjacent;
    }

    public List<FloorPosition> getPath() {
        return path;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isAdjacent() {
        return adjacent;
    }

}
