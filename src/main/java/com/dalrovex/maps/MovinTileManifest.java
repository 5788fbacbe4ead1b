package com.dalrovex.maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tile layers and styles served for a map. The manifest reads
 * {"layers":[{"name","tileWidth","tileHeight","zoomLevels":[{"zoom","rowMin","rowMax","columnMin","columnMax"}]}],
 * "styles":["name",...],"defaultLayer":"name","defaultStyle":"name"}.
 */
public class MovinTileManifest extends MovinDataObject {
    private MovinMap map;
    private Map<String, MovinMapLayer> layers = new LinkedHashMap<>();
    private Map<String, MovinMapStyle> styles = new LinkedHashMap<>();

    public MovinTileManifest(JSONObject json, MovinMap map) throws JSONException {
        super(json);
        this.map = map;
        JSONArray layersJson = json.getJSONArray("layers");
        for (int i = 0; i < layersJson.length(); i++) {
            JSONObject layerJson = layersJson.getJSONObject(i);
            Map<Integer, MovinMapZoomLevel> zoomLevels = new HashMap<>();
            JSONArray zoomLevelsJson = layerJson.getJSONArray("zoomLevels");
            for (int j = 0; j < zoomLevelsJson.length(); j++) {
                JSONObject z = zoomLevelsJson.getJSONObject(j);
                zoomLevels.put(z.getInt("zoom"), new MovinMapZoomLevel(z.getInt("rowMin"), z.getInt("rowMax"), z.getInt("columnMin"), z.getInt("columnMax")));
            }
            String name = layerJson.getString("name");
            layers.put(name, new MovinMapLayer(this, name, layerJson.optInt("tileWidth", 256), layerJson.optInt("tileHeight", 256), zoomLevels));
        }
        JSONArray stylesJson = json.getJSONArray("styles");
        for (int i = 0; i < stylesJson.length(); i++) {
            String name = stylesJson.getString(i);
            styles.put(name, new MovinMapStyle(this, name));
        }
    }

    public MovinMap getMap() {
        return map;
    }

    public Map<String, MovinMapLayer> getLayers() {
        return layers;
    }

    public Map<String, MovinMapStyle> getStyles() {
        return styles;
    }

    /**
     * The layer named by "defaultLayer", else the first layer.
     */
    public MovinMapLayer getDefaultLayer() {
        MovinMapLayer layer = layers.get(json.optString("defaultLayer"));
        return layer != null || layers.isEmpty() ? layer : layers.values().iterator().next();
    }

    /**
     * The style named by "defaultStyle", else the first style.
     */
    public MovinMapStyle getDefaultStyle() {
        MovinMapStyle style = styles.get(json.optString("defaultStyle"));
        return style != null || styles.isEmpty() ? style : styles.values().iterator().next();
    }
}
