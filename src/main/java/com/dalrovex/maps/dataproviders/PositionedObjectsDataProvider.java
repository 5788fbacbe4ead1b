/*
 * Serves map objects that have a position and a floor, and answers area and nearest-object lookups
 * over them. When data arrives, handleData first lets the superclass load the object list, then
 * builds a fresh spatial index from it. The listener versions of getObjects and getNearest call
 * download first and query the index only when it reports success. The plain versions query the
 * index directly, so they rely on an earlier download having built it.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinDataObject;
import com.dalrovex.maps.MovinFlooredFeatureObject;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinPositionedDataObject;
import com.dalrovex.maps.SuccessListener;

import java.util.List;

import org.json.JSONException;

/**
 * Dataprovider for postioned objects
 * @hide
 */
public class PositionedObjectsDataProvider<T extends MovinDataObject> extends MultipleMapObjectsDataProvider<T> {
    /**
     * Replaced with a new index on each handleData call, never updated in place.
     */
    private GeoSpatialDictionary<T> spatialIndex;

    public PositionedObjectsDataProvider(MovinMap map, Class<T> objectClass, int requestType, int checkId, String url, String cachePath) {
        super(map, objectClass, requestType, checkId, url, cachePath);
    }

    public void getObjects(final GeoShape shape, final double floor, final GetDataListener<List<T>> listener)
    {
        // On success the listener gets the query result with a null exception; on failure it gets
        // null and the exception.
        download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if(success)
                    listener.onGetData(spatialIndex.query(shape, floor), null);
                else
                    listener.onGetData(null, e);
            }
        });
    }

    public void getNearest(final GeoLatLng position, final double floor, final GetDataListener<T> listener)
    {
        download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if(success)
                    listener.onGetData(spatialIndex.getNearest(position, floor), null);
                else
                    listener.onGetData(null, e);
            }
        });
    }

    /**
     * Queries whatever index the last handleData built, without downloading.
     */
    public List<T> getObjects(GeoShape shape, double floor)
    {
        return spatialIndex.query(shape, floor);
    }

    public T getNearest(GeoLatLng position, double floor)
    {
        return spatialIndex.getNearest(position, floor);
    }

    @Override
    protected void handleData(Object data) throws JSONException {
        super.handleData(data);

        // The index box keeps the map's origin but doubles its width and height, so a 100 by 50
        // map gives a 200 by 100 index area.
        GeoAABB sbbox = new GeoAABB(getMap().getGeometry().getBoundingBox().getOrigin(), getMap().getGeometry().getBoundingBox().getWidth() * 2, 2 * getMap().getGeometry().getBoundingBox().getHeight());
        spatialIndex = new GeoSpatialDictionary<T>(sbbox);
        // Iterates the object list that super.handleData has just loaded.
        for (T o: getObjects())
        {
            // Positioned objects are indexed by a point and floor, floored features by their full
            // geometry and floor.
            if(o instanceof MovinPositionedDataObject)
            {
                MovinPositionedDataObject mo = (MovinPositionedDataObject)o;
                spatialIndex.add(o, mo.getPosition().position, mo.getPosition().floor);
            }
            else if(o instanceof MovinFlooredFeatureObject)
            {
                MovinFlooredFeatureObject mo = (MovinFlooredFeatureObject)o;

                spatialIndex.add(o, mo.getGeometry(), mo.getFloor());
            }
            else
            {
                // Any other subtype stops the whole index build with an unchecked exception.
                throw new RuntimeException("This should not be possible, only MovinFeatureObjects or MovinNavigationNode instances are allowed as the Generic T class");
            }
        }
    }
}
