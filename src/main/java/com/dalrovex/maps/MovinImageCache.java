/*
 * A process-wide singleton that fetches bitmaps through one APIRequest and merges concurrent
 * requests for the same image. pendingListeners maps each URL's cache file path to the callbacks
 * waiting for it. Only the first caller for a key sends a request, passing the key as userInfo.
 * When the response or failure arrives, the key is removed under the map's lock and the copied
 * listeners are called outside it. A later request for the same URL therefore starts a fresh
 * fetch. downloadImage prefetches into the cache with no listener.
 */
package com.dalrovex.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovinImageCache implements APIRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger(MovinImageCache.class);

    private APIRequest imageRequest;
    /**
     * Keys are the file paths from FileNameFactory, so URLs that map to the same path share a
     * single download.
     */
    private final Map<String, List<GetDataListener<Bitmap>>> pendingListeners;
    private static MovinImageCache instance = null;

    private MovinImageCache() {
        this.pendingListeners = new HashMap<>();
        imageRequest = new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_IMAGES), this, APIRequest.ResponseType.RAW_DATA);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MovinImageCache getInstance() {
        if (instance == null) {
            instance = new MovinImageCache();
        }
        return instance;
    }

    public void downloadImage(String url) {
        // The prefetch is skipped when caching is disabled or the stored file is still valid.
        if (url == null || imageRequest.getCacheProtocol().allowCaching() == false) return;
        String storedImageFileName = FileNameFactory.getInstance().getImageFilePath(url);
        if(imageRequest.isCacheValid(storedImageFileName)) return;
        synchronized (pendingListeners) {
            List<GetDataListener<Bitmap>> getDataListeners = this.pendingListeners.get(storedImageFileName);
            // An empty listener list is registered so that a getImage arriving during the prefetch
            // joins it instead of issuing a second request.
            if (getDataListeners == null) {
                getDataListeners = new ArrayList<>();
                this.pendingListeners.put(storedImageFileName, getDataListeners);
                imageRequest.request(url, storedImageFileName, storedImageFileName);
            }
        }
    }

    public void getImage(String url, GetDataListener<Bitmap> getDataListener) {
        if(url == null) {
            // A null url is answered at once with a null bitmap and a null exception.
            getDataListener.onGetData(null, null);
            return;
        }
        String storedImageFileName = FileNameFactory.getInstance().getImageFilePath(url);
        synchronized (pendingListeners) {
            List<GetDataListener<Bitmap>> getDataListeners = this.pendingListeners.get(storedImageFileName);
            if (getDataListeners == null) {
                getDataListeners = new ArrayList<>();
                getDataListeners.add(getDataListener);
                this.pendingListeners.put(storedImageFileName, getDataListeners);
                // The path is passed both as the destination and as the userInfo key that
                // receivedResponse and receivedException use for lookup.
                imageRequest.request(url, storedImageFileName, storedImageFileName);
            }
            else {
                getDataListeners.add(getDataListener);
            }
        }
    }

    @Override
    public boolean receivedResponse(Object obj, boolean cached, APIRequest apiRequest, Object userInfo) {
        InputStream is = (InputStream)obj;
        // A response with no key cannot be matched to any waiters, so it reports false.
        if(userInfo != null) {
            String key = (String) userInfo;
            List<GetDataListener<Bitmap>> imageListeners = new ArrayList<>();
            Bitmap bitmap = null;
            Exception ex = null;
            try {
                // An undecodable stream makes decodeStream return null rather than throw. In that
                // case listeners get a null bitmap with no exception.
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                logger.error("Error parsing bitmap data stream to Bitmap: {}", e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                ex = e;
            }

            synchronized (pendingListeners) {
                List<GetDataListener<Bitmap>> pending = this.pendingListeners.get(key);
                if(pending != null) {
                    imageListeners.addAll(pending);
                }
                this.pendingListeners.remove(key);
            }

            for (GetDataListener<Bitmap> imageListener: imageListeners) {
                imageListener.onGetData(bitmap, ex);
            }
            // Reports false only when decoding threw.
            return (ex == null);
        }
        return false;
    }

    @Override
    public void receivedException(APIRequestException ex, APIRequest apiRequest, Object userInfo) {
        if(userInfo != null) {
            String key = (String) userInfo;
            List<GetDataListener<Bitmap>> imageListeners = new ArrayList<>();
            synchronized (pendingListeners) {
                List<GetDataListener<Bitmap>> pending = this.pendingListeners.get(key);
                if(pending != null) {
                    imageListeners.addAll(pending);
                }
                this.pendingListeners.remove(key);
            }
            for (GetDataListener<Bitmap> imageListener: imageListeners) {
                // Each waiter gets a null bitmap together with the request's exception.
                imageListener.onGetData(null, ex);
            }
        }
    }
}
