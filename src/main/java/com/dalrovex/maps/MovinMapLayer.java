/*
 * Describes one tile layer of a tile manifest: its name, tile width and height, and a map from
 * zoom level number to tile row and column bounds, from which the constructor derives the lowest
 * and highest zoom levels once. createTileProvider pairs the layer with a style, given directly or
 * looked up by name in the manifest, and refuses the pairing unless the maps service is supported
 * and both belong to the same map.
 */
package com.dalrovex.maps;

import com.dalrovex.sdk.MovinSDK;

import java.util.Map;

public class MovinMapLayer {
    private MovinTileManifest tileManifest;

    private String name;
    private int tileWidth;
    private int tileHeight;
    private Map<Integer, MovinMapZoomLevel> zoomLevels;

    private float minZoomLevel;
    private float maxZoomLevel;

    public MovinMapLayer(
        MovinTileManifest tileManifest,
        String layerName,
        int tileWidth,
        int tileHeight,
        Map<Integer, MovinMapZoomLevel> zoomLevels) {
        this.tileManifest = tileManifest;
        this.name = layerName;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // The map is stored as given and must not be null, since the lines below read it.
        this.zoomLevels = zoomLevels;
        // An empty map gives min 0 and max 1000; otherwise min starts at 1000 and max at 0 and the
        // loop narrows them, so keys 14, 15 and 17 give min 14 and max 17.
        this.minZoomLevel = zoomLevels.values().size() == 0 ? 0 : 1000;
        this.maxZoomLevel = zoomLevels.values().size() == 0 ? 1000 : 0;
        for(Map.Entry<Integer, MovinMapZoomLevel> zoomLevelEntry : zoomLevels.entrySet()) {
            Integer zoomLevelValue = zoomLevelEntry.getKey();

            if (zoomLevelValue < this.minZoomLevel) {
                this.minZoomLevel = zoomLevelValue;
            }

            if (zoomLevelValue > this.maxZoomLevel) {
                this.maxZoomLevel = zoomLevelValue;
            }
        }
    }

    public MovinTileManifest getTileManifest() {
        return this.tileManifest;
    }

    public String getName() {
        return this.name;
    }

    public int getTileWidth() {
        return this.tileWidth;
    }

    public int getTileHeight() {
        return this.tileHeight;
    }

    public Map<Integer, MovinMapZoomLevel> getZoomLevels() {
        return this.zoomLevels;
    }

    public float getMinZoomLevel() {
        return this.minZoomLevel;
    }

    public float getMaxZoomLevel() {
        return this.maxZoomLevel;
    }

    public MovinTileProvider createTileProvider(MovinMapStyle mapStyle) throws Exception {
        if (!MovinSDK.getServiceSupported(4)) {
            throw new Exception("Service maps is unavailable");
        }

        // Compares the two manifests' maps by reference, so only the very same map object passes.
        if (this.getTileManifest().getMap() != mapStyle.getTileManifest().getMap()) {
            throw new Exception("The map layer and map style should be a member of the same map.");
        }

        return new MovinTileProvider(this, mapStyle);
    }

    public MovinTileProvider createTileProvider(String mapStyleName) throws Exception {
        MovinTileManifest tileManifest = this.getTileManifest();

        // A name absent from the manifest's styles yields null and an exception naming it.
        MovinMapStyle mapStyle = tileManifest.getStyles().get(mapStyleName);

        if (mapStyle == null) {
            throw new Exception("No style with the name " + mapStyleName + " was found.");
        }

        return this.createTileProvider(mapStyle);
    }
}
