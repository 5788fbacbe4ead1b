/*
 * Loads the typeface for a font family once and shares the result with every caller. With no url,
 * each call builds a system Typeface from the family name. With a url, the first caller starts a
 * download and later callers wait in pendingListeners. A successful response writes the stream to
 * a file, builds the Typeface from it and deletes the file. A failure caches Typeface.DEFAULT
 * instead. Both paths notify every waiting listener and reset the list, so later calls get the
 * cached font at once.
 */
package com.dalrovex.maps;

import android.graphics.Typeface;
import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MovinFontFamily extends MovinDataObject implements APIRequestDelegate {
    private final static Logger logger = LoggerFactory.getLogger(MovinFontFamily.class);
    private MovinFont font;
    /**
     * Null means no download is running. A non-null list means one is in flight, and the list
     * gathers its waiters.
     */
    private List<GetDataListener<MovinFont>> pendingListeners;

    public MovinFontFamily(JSONObject json) {
        super(json);
    }

    public String getUrl() {
        return json.optString("url", null);
    }

    public void getTypeface(GetDataListener<MovinFont> getDataListener) {
        String url = getUrl();
        if (url != null && url.length() > 0) {
            if (this.font != null) {
                getDataListener.onGetData(this.font, null);
                return;
            }
            // A download is already running, so this caller waits for it instead of starting a
            // second request.
            if (pendingListeners != null) {
                pendingListeners.add(getDataListener);
                return;
            }
            pendingListeners = new ArrayList<>();
            pendingListeners.add(getDataListener);
            APIRequest apiRequest = new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_IMAGES), this, APIRequest.ResponseType.RAW_DATA);
            // The same path is computed again from getUrl in receivedResponse, so both refer to
            // the same file.
            apiRequest.request(url, FileNameFactory.getInstance().getImageFilePath(url), null);
        }
        else {
            // With no url, a new system font is created on every call and never cached.
            getDataListener.onGetData(new MovinFont(Typeface.create(getName(), Typeface.NORMAL), 10.0), null);
        }
    }

    @Override
    public boolean receivedResponse(Object obj, boolean cached, APIRequest apiRequest, Object userInfo) {
        InputStream inputStream = (InputStream)obj;
        String storedFontFileName = FileNameFactory.getInstance().getImageFilePath(getUrl());
        File file = new File(storedFontFileName);
        // If a file already exists at the path, it is used directly and the stream is left unread.
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                if (!file.createNewFile()) {
                    logger.warn("Could not create a new file to temporary store the Typeface in.");
                }

                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    int size;
                    byte[] buffer = new byte[1024];
                    while ((size = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, size);
                    }

                    outputStream.flush();
                }

                Typeface typeface = Typeface.createFromFile(storedFontFileName);
                this.font = new MovinFont(typeface, 10.0);

                File toDelete = new File(storedFontFileName);
                // The file is removed once the Typeface exists. A later download would therefore
                // write it again.
                toDelete.delete();

            } catch (IOException ex) {
                logger.warn("Error creating Typeface: {}", ex.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(ex));
                // This goes through the failure path, which installs the default font and notifies
                // the listeners before false is returned.
                receivedException(new APIRequestException(ex, APIRequestException.APIRequestErrorTypeUnknown), apiRequest, userInfo);
                return false;
            }
        } else {
            Typeface typeface = Typeface.createFromFile(file);
            this.font = new MovinFont(typeface, 10.0);
        }

        // The listeners run only after font is set, so a listener that calls getTypeface again
        // gets the cached font.
        for (GetDataListener<MovinFont> getDataListener: this.pendingListeners) {
            getDataListener.onGetData(this.font, null);
        }

        this.pendingListeners = null;
        return true;
    }

    @Override
    public void receivedException(APIRequestException ex, APIRequest apiRequest, Object userInfo) {
        logger.warn("Error while downloading Typeface data: {}", ex.getLocalizedMessage());
        logger.debug("Use fallback font; Typeface.DEFAULT.");
        this.font = new MovinFont(Typeface.DEFAULT, 10.0);
        for (GetDataListener<MovinFont> getDataListener: this.pendingListeners) {
            getDataListener.onGetData(this.font, null);
        }

        this.pendingListeners = null;
    }
}
