package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A style of the styles endpoint: {"name", "layers":[style layer, ...]}.
 */
public class MovinTileStyle extends MovinDataObject {
    private List<MovinTileStyleLayer> tileLayers = new ArrayList<>();

    public MovinTileStyle(JSONObject json) throws JSONException {
        super(json);
        JSONArray layers = json.optJSONArray("layers");
        if (layers != null) {
            for (int i = 0; i < layers.length(); i++) {
                tileLayers.add(new MovinTileStyleLayer(layers.getJSONObject(i)));
            }
        }
    }

    public List<MovinTileStyleLayer> getTileLayers() {
        return tileLayers;
    }

    /**
     * The style layer for the sub type with the same name, or null.
     */
    public MovinTileStyleLayer getTileLayerForSubType(MovinEntitySubType subType) {
        if (subType == null)
            return null;
        for (MovinTileStyleLayer layer : tileLayers) {
            if (layer.getSubType().getName() != null && layer.getSubType().getName().equals(subType.getName()))
                return layer;
        }
        return null;
    }
}
