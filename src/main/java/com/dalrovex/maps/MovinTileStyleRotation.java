/*
 * Maps a style rule's rotation setting to one of three modes, each with a fixed integer value.
 */
package com.dalrovex.maps;

/**
 * The rotation type of a style rule.
 */
public enum MovinTileStyleRotation {
    MovinTileStyleRotationHorizontal(0),
    MovinTileStyleRotationRotated(1),
    MovinTileStyleRotationRotatedCanFlip(2);

    private int value;

    MovinTileStyleRotation(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Only the exact strings shown match; any other text, including the "undefined" default that
     * style rules pass, gives horizontal. A null argument throws.
     */
    public static MovinTileStyleRotation fromString(String rotation) {
        if (rotation.equals("rotated"))
            return MovinTileStyleRotationRotated;
        if (rotation.equals("rotatedCanFlip"))
            return MovinTileStyleRotationRotatedCanFlip;
        return MovinTileStyleRotationHorizontal;
    }
}
