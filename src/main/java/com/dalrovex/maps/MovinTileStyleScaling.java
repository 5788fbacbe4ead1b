/*
 * Maps a style rule's scaling setting to fixed or scaled, each with an integer value.
 */
package com.dalrovex.maps;

/**
 * The scaling type of a style rule.
 */
public enum MovinTileStyleScaling {
    MovinTileStyleScalingFixed(0),
    MovinTileStyleScalingScaled(1);

    private int value;

    MovinTileStyleScaling(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Only the exact string "scaled" gives scaled; anything else, such as "undefined", falls back
     * to fixed.
     */
    public static MovinTileStyleScaling fromString(String scaling) {
        if (scaling.equals("scaled"))
            return MovinTileStyleScalingScaled;
        return MovinTileStyleScalingFixed;
    }
}
