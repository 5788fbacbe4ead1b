package com.dalrovex.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A POI image URL paired with a scale. Only absolute http(s) URLs are offered for image caching.
 */
public class MovinScaledPOIUrl extends MovinDataObject {

	public MovinScaledPOIUrl(JSONObject json)
	{
		super(json);

        setCacheableImageExtractor("url", new CacheableImageExtractor() {
            @Override
            public List<String> getCacheableImages(Object val) {
                List<String> ret = new ArrayList<>();
                if(val == null) {
                    return ret;
                }

                if(val instanceof String) {
                    if( ((String)val).length() > 4 && ((String)val).substring(0,4).equalsIgnoreCase("http") ) {
                        ret.add((String)val);
                    }
                }

                return ret;
            }
        });
	}

	/**
	 * Get scale of the POI image.
	 * @return The scale of the POI image.
	 */
	public double getScale()
	{
		// Returns NaN when no scale is present.
		return json.optDouble("scale");
	}

	/**
	 * Get the URL of the POI image.
	 * @return The URL or null.
	 */
	public String getUrl()
	{
        return json.optString("url", null);
	}

    public void getImage(GetDataListener<Bitmap> listener) {
        // The URL is passed on as is, even when it is null.
        MovinImageCache.getInstance().getImage(getUrl(), listener);
    }
}
