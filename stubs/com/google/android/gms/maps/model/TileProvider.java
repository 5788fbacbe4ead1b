// Stand-in for Google Maps for Android (not served by any registry here): see GoogleMap.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** The answer for a place that has no tile. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** The tile, NO_TILE where there is none, or null where it can't be had now. */
    Tile getTile(int x, int y, int zoom);
}
