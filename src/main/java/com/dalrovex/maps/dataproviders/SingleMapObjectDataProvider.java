/*
 * Loads one object from the map data and caches it. handleData builds an instance of the given
 * class by reflection from the received data and the map. The listener form of getObject answers
 * at once from the cache, or calls download and reports the cached value afterwards.
 */
package com.dalrovex.maps.dataproviders;

import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinDataObject;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import org.json.JSONObject;

import java.lang.reflect.Constructor;

/**
 * Dataprovider for a single map object
 * @hide
 */
public class SingleMapObjectDataProvider<T extends MovinDataObject> extends MapDataProvider
{
    private static final Logger logger = LoggerFactory.getLogger(SingleMapObjectDataProvider.class);

    /**
     * Stays null until handleData builds an instance, and stays null if building fails.
     */
    private T mapObject;

    public T getObject()
    {
        return mapObject;
    }

    private Class<T> objectClass;

    public SingleMapObjectDataProvider(MovinMap map, Class<T> objectClass, int requestType, int checkId, String url, String cachePath)
    {
        super(map, requestType, checkId, url, cachePath);
        this.objectClass = objectClass;
    }

    /**
     * A cached object is returned without any download.
     */
    public void getObject(final GetDataListener<T> listener) {
        if(mapObject != null)
        {
            listener.onGetData(mapObject, null);
            return;
        }

        download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                // If download succeeded but building failed, the listener gets null with a null
                // exception.
                listener.onGetData(success ? mapObject : null, e);
            }
        });
    }

    @Override
    protected void handleData(Object data) {
        try
        {
            // T needs a public constructor taking a JSONObject and a MovinMap, and data must be a
            // JSONObject, or reflection throws.
            Constructor<T> constructor = objectClass.getConstructor(JSONObject.class, MovinMap.class);
            mapObject = constructor.newInstance(data, getMap());
        }
        catch (Exception e)
        {
            // Build errors are logged and not rethrown, so handleData itself never reports
            // failure.
            logger.error("Error creating class instance: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
        }
    }
}
