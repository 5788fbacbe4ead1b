package com.dalrovex.movinsdk_googlemaps;

/**
 * The properties of a ground overlay that a renderer updates.
 */
final class OverlayProperty {
    static final int GEOMETRY = 0;
    static final int BEARING = 1;
    static final int ANCHOR = 2;
    static final int MAP_FRAGMENT = 3;
    static final int OPACITY = 4;
    static final int Z_INDEX = 5;
    static final int IMAGE = 6;
    static final int CLICKABLE = 7;
    /**
     * A new size changes only the overlay's geometry.
     */
    static final int Size = GEOMETRY;

    private OverlayProperty() {
    }
}
