/*
 * Holds the minimum and maximum tile row and column for one zoom level, the values of
 * MovinMapLayer's zoom level map; they are set once in the constructor and only read afterward.
 */
package com.dalrovex.maps;

public class MovinMapZoomLevel {
    private int rowMin;
    private int rowMax;
    private int columnMin;
    private int columnMax;

    public MovinMapZoomLevel(int rowMin, int rowMax, int columnMin, int columnMax) {
        this.rowMin = rowMin;
        this.rowMax = rowMax;
        this.columnMin = columnMin;
        this.columnMax = columnMax;
    }

    public int getRowMin() {
        return this.rowMin;
    }

    public int getRowMax() {
        return this.rowMax;
    }

    public int getColumnMin() {
        return this.columnMin;
    }

    public int getColumnMax() {
        return this.columnMax;
    }
}
