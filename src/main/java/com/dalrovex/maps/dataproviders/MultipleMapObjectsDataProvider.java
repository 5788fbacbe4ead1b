/*
 * Builds a list of objects of a caller-given class from a JSON array. Each object is created by
 * reflection through a constructor that takes a JSONObject and the map. Elements that cannot be
 * constructed are logged and dropped, so the list can be shorter than the array.
 */
package com.dalrovex.maps.dataproviders;

import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinDataObject;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleMapObjectsDataProvider<T extends MovinDataObject> extends MapDataProvider {
    private static final Logger logger = LoggerFactory.getLogger(MultipleMapObjectsDataProvider.class);

    private List<T> objects;
    private Class<T> objectClass;


    public List<T> getObjects() {
        return objects;
    }

    public MultipleMapObjectsDataProvider(MovinMap map, Class<T> cls, int requestType, int checkId, String url, String cachePath) {
        super(map, requestType, checkId, url, cachePath);
        objectClass = cls;
    }

    public void getObjects(final GetDataListener<List<T>> listener) {
        super.download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                // The current list is passed even when the download failed, together with the
                // exception; before any data has been handled it is null.
                listener.onGetData(objects, e);
            }
        });
    }

    protected T handleObjectData(JSONObject obj) {
        try {
            // The class needs a public constructor taking (JSONObject, MovinMap) in that order,
            // because getConstructor finds only public constructors.
            Constructor<T> c = objectClass.getConstructor(JSONObject.class, MovinMap.class);
            return c.newInstance(obj, getMap());
        } catch (Exception e) {
            logger.error("Error creating class instance: {}", e.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
            return null;
        }
    }

    @Override
    protected void handleData(Object retrieved) throws JSONException {
        // A fresh list replaces the previous one each time data arrives.
        objects = new ArrayList<>();
        JSONArray array = (JSONArray) retrieved;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            T aObject = handleObjectData(obj);
            // Elements for which handleObjectData returned null are skipped.
            if (aObject != null)
                objects.add(aObject);
        }
    }
}
