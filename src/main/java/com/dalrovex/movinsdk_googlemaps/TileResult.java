/*
 * Mutable holder that the tile callback fills and the waiting getTile reads once the latch is
 * released. Its size comes from the layer.
 */
package com.dalrovex.movinsdk_googlemaps;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

/* package-private */ class TileResult {
    static final Logger logger = LoggerFactory.getLogger(TileResult.class);

    byte[] data;
    boolean failed = false;
    int tileWidth;
    int tileHeight;

    TileResult(int width, int height) {
        this.tileWidth = width;
        this.tileHeight = height;
    }
}
