/*
 * Names one rendering style of a tile manifest and mirrors MovinMapLayer's provider creation from
 * the style side, with the same service and same-map checks. Its tile style is fetched from the
 * SDK by name on each call, falling back to the style named Default, and the layer queries return
 * an empty list or null when neither can be found.
 */
package com.dalrovex.maps;

import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MovinMapStyle {
    private static final Logger logger = LoggerFactory.getLogger(MovinMapStyle.class);

    private MovinTileManifest tileManifest;
    private String name;

    public MovinMapStyle(MovinTileManifest tileManifest, String name) {
        this.tileManifest = tileManifest;
        this.name = name;
    }

    public MovinTileManifest getTileManifest() {
        return this.tileManifest;
    }

    public String getName() {
        return this.name;
    }

    public MovinTileProvider createTileProvider(MovinMapLayer mapLayer) throws Exception {
        if (!MovinSDK.getServiceSupported(4)) {
            throw new Exception("Service maps is unavailable");
        }

        if (this.getTileManifest().getMap() != mapLayer.getTileManifest().getMap()) {
            throw new Exception("The map layer and map style should be a member of the same map.");
        }

        return new MovinTileProvider(mapLayer, this);
    }

    public MovinTileProvider createTileProvider(String mapLayerName) throws Exception {
        MovinTileManifest tileManifest = this.getTileManifest();

        // Layers are looked up by name in the manifest; an unknown name throws before the service
        // check is reached.
        MovinMapLayer mapLayer = tileManifest.getLayers().get(mapLayerName);

        if (mapLayer == null) {
            throw new Exception("No layer with the name " + mapLayerName + " was found.");
        }

        return this.createTileProvider(mapLayer);
    }

    /**
     * Nothing is cached: each call asks the SDK again, and when both lookups fail both messages
     * are logged together and null is returned.
     */
    public MovinTileStyle getTileStyle() {
        MovinTileStyle tileStyle = null;
        try {
            tileStyle = MovinSDK.getStyle(this.getName());
        } catch (Exception e) {
            try {
                tileStyle = MovinSDK.getStyle("Default");
            } catch (Exception e2) {
                logger.error("Cannot get tile style for name {} or name Default: {}, {}", this.getName(), e.getLocalizedMessage(), e2.getLocalizedMessage());
            }
        }
        return tileStyle;
    }

    public List<MovinTileStyleLayer> getTileLayers() {
        MovinTileStyle tileStyle = getTileStyle();
        // A new empty list replaces a missing style, so callers can iterate without a null check.
        return tileStyle != null ? tileStyle.getTileLayers() : new ArrayList<MovinTileStyleLayer>();
    }

    public MovinTileStyleLayer getTileLayerForSubType(MovinEntitySubType subType) {
        MovinTileStyle tileStyle = getTileStyle();
        return tileStyle != null ? tileStyle.getTileLayerForSubType(subType) : null;
    }
}
