package com.dalrovex.maps;

import org.json.JSONArray;

/**
 * A point in image pixels, given as [x, y].
 */
public class MovinImagePoint {
    private double x;
    private double y;

    public MovinImagePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static MovinImagePoint fromJson(JSONArray json) {
        if (json == null || json.length() < 2)
            return null;
        return new MovinImagePoint(json.optDouble(0), json.optDouble(1));
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
