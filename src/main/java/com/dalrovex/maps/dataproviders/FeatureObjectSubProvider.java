package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinDataObject;
import com.dalrovex.maps.SuccessListener;

import java.util.List;

/**
 * A movin feature object sub provider is responsible
 * for a type of feature providing on a map.  For example,
 * when requesting data about buildings from the API, we
 * might want to use the buildings part as a sub provider.
 *
 * @param <T> The type that this sub provider manages data for
 */
public class FeatureObjectSubProvider<T extends MovinDataObject> {
    /**
     * These package-private fields are set by the owning provider's handleData. They stay null
     * until the first successful download.
     */
    List<T> objects;
    GeoSpatialDictionary<T> dictionary;
    private MapDataProvider provider;

    public List<T> getObjects() {
        return objects;
    }

    public GeoSpatialDictionary<T> getDictionary() {
        return dictionary;
    }

    public FeatureObjectSubProvider(MapDataProvider provider) {
        this.provider = provider;
    }

    /**
     * Downloads the data and passes all objects to the listener.
     *
     * @param listener The listener to call with the objects or the error
     */
    public void getObjects(final GetDataListener<List<T>> listener) {
        // Every sub provider of one provider shares its download. A single response fills all of
        // them, and concurrent calls join the same request.
        provider.download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if (success) {
                    // The listener gets the shared list itself, not a copy.
                    listener.onGetData(objects, null);
                } else {
                    listener.onGetData(null, e);
                }
            }
        });
    }

    /**
     * Downloads the data and passes the objects within the shape on the floor to the listener.
     *
     * @param shape    The shape to query
     * @param floor    The floor to query
     * @param listener The listener to call with the objects or the error
     */
    public void getObjects(final GeoShape shape, final double floor, final GetDataListener<List<T>> listener) {
        provider.download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if (success) {
                    listener.onGetData(getObjects(shape, floor), null);
                } else {
                    listener.onGetData(null, e);
                }
            }
        });
    }

    /**
     * This is a synchronous query on the last loaded data. The dictionary is null before any
     * successful download, so calling this earlier throws NullPointerException.
     */
    public List<T> getObjects(GeoShape shape, double floor) {
        return dictionary.query(shape, floor);
    }

    /**
     * Downloads the data and passes the object nearest to the coordinate on the floor to the listener.
     *
     * @param coordinate The coordinate to search from
     * @param floor      The floor to search on
     * @param listener   The listener to call with the object or the error
     */
    public void getNearest(final GeoLatLng coordinate, final double floor, final GetDataListener<T> listener) {
        provider.download(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if (success) {
                    listener.onGetData(getNearest(coordinate, floor), null);
                } else {
                    listener.onGetData(null, e);
                }
            }
        });
    }

    /**
     * Like the shape query, this needs a completed download, because it throws
     * NullPointerException while the dictionary is still null.
     */
    public T getNearest(GeoLatLng coordinate, double floor) {
        return dictionary.getNearest(coordinate, floor);
    }
}
