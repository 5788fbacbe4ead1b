/*
 * Describes an entity subtype. It parses the POI anchor, POI size and scaled POI URLs from JSON,
 * and it registers an extractor that marks poiUrl as a cacheable image when it is an http(s) URL.
 * The POI bitmap is loaded through the shared MovinImageCache. The name-based constructor first
 * runs the JSON constructor with an empty object, then swaps in its own json and properties.
 */
package com.dalrovex.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinEntitySubType extends MovinDataObject {
    private List<MovinScaledPOIUrl> scaledPoiUrls;
    private MovinImagePoint poiAnchor;
    private MovinImagePoint poiSize;

    public MovinEntitySubType(JSONObject json) throws JSONException {
        super(json);
        poiAnchor = MovinImagePoint.fromJson(json.optJSONArray("poiAnchor"));
        poiSize = MovinImagePoint.fromJson(json.optJSONArray("poiSize"));
        properties = json;
        scaledPoiUrls = new ArrayList<>();
        JSONArray scaledPoiArr = json.optJSONArray("scaledPoiUrls");
        // An absent array is treated as empty. An element that is not an object makes
        // getJSONObject throw.
        if(scaledPoiArr == null) {
            scaledPoiArr = new JSONArray();
        }
        for (int k = 0; k < scaledPoiArr.length(); k++) {
            JSONObject scaledJson = scaledPoiArr.getJSONObject(k);
            scaledPoiUrls.add(new MovinScaledPOIUrl(scaledJson));
        }

        this.setCacheableImageExtractor("poiUrl", new CacheableImageExtractor() {
            @Override
            public List<String> getCacheableImages(Object obj) {
                List<String> cacheableImages = new ArrayList<String>();
                if(obj == null) return cacheableImages;
                if(obj instanceof String) {
                    String imageUrl  = (String) obj;
                    if(imageUrl.length() > 4 && imageUrl.substring(0, 4).equalsIgnoreCase("http")) cacheableImages.add(imageUrl);
                }
                return cacheableImages;
            }
        });
    }

    public MovinEntitySubType(String name, String baseType) throws JSONException {
        // Delegating with an empty object sets up an empty scaledPoiUrls list and the extractor.
        // The anchor and size are parsed from arrays that are absent.
        this(new JSONObject());
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("baseType", baseType);
        // Both json and properties are replaced with the same object. hasScaledPois reads json and
        // the other getters read properties, so they stay consistent.
        this.json = json;
        properties = json;
    }

    public String getBaseType() {
        return properties.optString("baseType", "Undefined");
    }

    public String getDescription() {
        return properties.optString("description", "");
    }

    public String getPoiUrl() {
        // The default is null. With no poiUrl, getPoiImage passes null to getImage, which answers
        // the listener at once with a null bitmap.
        return properties.optString("poiUrl", null);
    }

    public MovinImagePoint getPoiAnchor() {
        return poiAnchor;
    }

    public MovinImagePoint getPoiSize() {
        return poiSize;
    }

    public boolean hasScaledPois() {
        return json.optBoolean("hasScaledPois", false);
    }

    public List<MovinScaledPOIUrl> getScaledPoiUrls() {
        return this.scaledPoiUrls;
    }

    public void getPoiImage(GetDataListener<Bitmap> getDataListener) {
        MovinImageCache.getInstance().getImage(getPoiUrl(), getDataListener);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%s (%s)]", getName(), getBaseType());
    }
}
