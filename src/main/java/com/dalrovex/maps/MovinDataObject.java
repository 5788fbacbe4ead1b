package com.dalrovex.maps;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An object of the map data. A GeoJSON Feature keeps its fields under "properties"; a flat object
 * keeps them at the top level, and then properties is the object itself.
 */
public class MovinDataObject {
    protected JSONObject json;
    protected JSONObject properties;
    private final Map<String, CacheableImageExtractor> imageExtractors = new HashMap<>();

    public MovinDataObject(JSONObject json) {
        this.json = json;
        this.properties = json.optJSONObject("properties");
        if (this.properties == null)
            this.properties = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getName() {
        return properties.optString("name", null);
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setCacheableImageExtractor(String key, CacheableImageExtractor extractor) {
        imageExtractors.put(key, extractor);
    }

    /**
     * Downloads every image that a registered extractor finds in its property.
     */
    public void precacheImages() {
        for (Map.Entry<String, CacheableImageExtractor> entry : imageExtractors.entrySet()) {
            for (String url : entry.getValue().getCacheableImages(properties.opt(entry.getKey()))) {
                MovinImageCache.getInstance().downloadImage(url);
            }
        }
    }
}
