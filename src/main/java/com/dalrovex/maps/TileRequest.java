/*
 * Holds the tile coordinates, zoom, floor and callback of one tile fetch in public, mutable
 * fields.
 */
package com.dalrovex.maps;

/**
 * A request for a new tile
 */
final class TileRequest {
    public int x;
    public int y;
    public int zoom;
    public double floor;
    public GetDataListener<byte[]> listener;

    public TileRequest(int x, int y, int zoom, double floor, GetDataListener<byte[]> listener) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.floor = floor;
        this.listener = listener;
    }
}
