/*
 * Holds a mutable 2D point of float coordinates, built directly or converted from a map image
 * point.
 */
package com.dalrovex.movinsdk_googlemaps.structs;

import com.dalrovex.maps.MovinImagePoint;

public class Point {
    private float x;
    private float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The coordinates are narrowed to float by cast, so large or very precise values lose
     * precision.
     */
    public static Point fromImagePoint(MovinImagePoint imagePoint) {
        return new Point((float) imagePoint.getX(), (float) imagePoint.getY());
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
