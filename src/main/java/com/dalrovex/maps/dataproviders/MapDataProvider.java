/*
 * Base for map data sources that fetch one URL through an API request and leave the parsing to a
 * subclass. Callers register a listener through download. The first call starts the request, and
 * later calls made while it runs only queue their listener. When the response arrives, handleData
 * parses it, the started flag is reset and the queued listeners are told the outcome, so a later
 * download issues a fresh request.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * An abstract base for a provider of data to a map.
 * Responsible for initiating the download and notifying
 * any objects when done.
 */
public abstract class MapDataProvider implements APIRequestDelegate {
    private static final Logger logger = LoggerFactory.getLogger(MapDataProvider.class);

    private MovinMap map;
    private int checkId;
    private String url;
    private String cachePath;
    private final APIRequest request;
    private List<SuccessListener> listeners;
    /**
     * True while a request is outstanding, which stops a second one from being started. It is set
     * under the lock and cleared in the response callbacks.
     */
    private boolean started;

    public MovinMap getMap() {
        return map;
    }

    public MapDataProvider(MovinMap map, int requestType, int checkId, String url, String cachePath) {
        this.map = map;
        this.checkId = checkId;
        this.url = url;
        this.cachePath = cachePath;
        this.request = new APIRequest(requestType, this);
        this.listeners = new ArrayList<>();
        this.started = false;

        // Runs from the constructor before any subclass fields are assigned, so an override sees
        // those fields uninitialized.
        initialize();
    }

    protected void initialize() {

    }

    public boolean isDownloading() {
        return request.getRequestsInProgress() > 0;
    }

    public void download(SuccessListener listener) {

        // SDK checks run first. A failure reaches only this listener, and nothing is started or
        // queued.
        RuntimeException exception = MovinSDK.performChecks(checkId);
        if (exception != null) {
            if (listener != null)
                listener.onResult(false, exception);
            return;
        }

        synchronized (this) {
            logger.debug("Starting downloading data...");
            if (listener != null)
                listeners.add(listener);

            // Only the first caller since the last response issues the request. For example, three
            // calls before a reply give one request and three callbacks.
            if (!started) {
                started = true;
                request.request(url, cachePath, null);
            }
        }
    }

    private void notifyListeners(boolean success, Exception e) {
        List<SuccessListener> toNotify;
        synchronized (this) {
            // Listeners are copied and cleared under the lock, then called outside it, so
            // callbacks run without holding the lock. A callback that calls download again joins a
            // new round.
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (SuccessListener l : toNotify)
            l.onResult(success, e);
    }

    @Override
    public boolean receivedResponse(Object retrieved, boolean fromCache, APIRequest apiRequest, Object requestIdentifier) {
        try {
            handleData(retrieved);
            // The flag is cleared before listeners run, so a listener that calls download starts a
            // new request.
            started = false;
            notifyListeners(true, null);
            return true;
        } catch (Exception ex) {
            // Parse failures surface as an APIRequestException of type ParseJson, and the previously
            // loaded data is left untouched.
            throw new APIRequestException(ex, APIRequestException.APIRequestErrorTypeParseJson);
        }
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest apiRequest, Object requestIdentifier) {
        // A failure also clears the flag, so the next download retries the request. Queued
        // listeners receive the exception.
        started = false;
        notifyListeners(false, exception);
    }

    protected abstract void handleData(Object obj) throws JSONException;

}
