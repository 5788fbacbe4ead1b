/*
 * Holds a raster of values laid out over a metric area. valueAt maps a point to the nearest cell
 * by rounding, reads only the lowest 8 bits of that pixel, and scales them linearly from minValue
 * to maxValue. A pixel value of 0 gives minValue, 255 gives maxValue and 128 gives about 50.2% of
 * the way between them. Points outside the raster return minValue.
 */
package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

public class ImageSurface implements ISurface {

    private static Logger logger = LoggerFactory.getLogger(ImageSurface.class);

    private int[] pixels;
    private int width, height; // in pixels

    private double originX, originY, cellSize; // in meters
    private double minValue, maxValue; // measure units

    public ImageSurface(
            int[] pixels,
            int width,
            int height,
            double originX,
            double originY,
            double cellSize,
            double minValue,
            double maxValue
    ) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.originX = originX;
        this.originY = originY;
        this.cellSize = cellSize;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double valueAt(double x, double y) {
        // Rounds to the nearest cell, so an x of 1.6 cells past originX reads column 2.
        int ix = (int)Math.round((x - originX) / cellSize);
        int iy = (int)Math.round((y - originY) / cellSize);

        if (ix >= width || ix < 0 || iy >= height || iy < 0) {
            return minValue;
        }

        int value = pixels[iy * width + ix] & 0x0000FF; // get pixel and then only the lowest color channel
        double factor = value / 255.0;
        return factor * (maxValue - minValue) + minValue;
    }

    public int byteSize() {
        // Four bytes per int pixel.
        return pixels.length * 4;
    }

}
