package com.dalrovex.positioning.realtime.offline.database;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.geojson.GeoJSON;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoUtility;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a map's positioning database on local storage. It compares the online version with the
 * local manifest, downloads and unzips the database on a mismatch, and then loads the floors,
 * bounds and surface index.
 */
public class PositioningDatabase implements APIRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger(PositioningDatabase.class);

    private MovinMap map;
    private SuccessListener initListener;
    private APIRequest manifestRequest, databaseRequest;

    private double mapWidth, mapHeight; // in meters

    private GeoLatLng topLeft, bottomRight; // geographical coordinates of area covered by positioning database

    private List<Double> floors;

    private SurfaceCache index;

    private boolean initialized, initializing;

    public PositioningDatabase(MovinMap map) {
        this.map = map;
    }

    /**
     * After success, the listener is called immediately. While a request is running, further calls
     * are ignored and their listener is never called.
     */
    public void initialize(SuccessListener listener) { // ensures all required data is present locally, but does not load the required bluetooth surfaces from disk
        if (initialized) {
            if (listener != null) {
                listener.onResult(true, null);
            }
            return;
        }
        if (initializing) {
            logger.warn("Initialization already running");
            return;
        }
        initListener = listener;
        initializing = true;

        manifestRequest = new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_POSITIONING), this);
        String url = UrlFactory.getPositioningDatabaseVersionUrl(map);
        String path = FileNameFactory.getInstance().getPositioningDatabaseVersionFilePath(map);
        manifestRequest.request(url, path, null);
    }

    public List<Double> getFloors() {
        return floors;
    }

    /**
     * Flat-earth approximation from topLeft: x is meters east and y is meters south. The longitude
     * scale uses the top-left latitude for every point. Example at latitude 52: x=100 adds about
     * 0.00146° longitude, and y=100 subtracts about 0.000898° latitude.
     */
    public GeoLatLng getCoordinate(double x, double y) {
        /* Calculate from x and y to latitude and longitude
              the resulting latitude and longitude values are
              in degrees
         */

        /* Get latitude and longitude degrees of topleft corner */
        double latitude = topLeft.lat;
        double longitude = topLeft.lng;

        /* Start with the reference (topleft) latitude and longitude values,
           Then add the horizontal (east-west) parameter x,
           this parameter is added to longitude, since x increases as longitude increases.

           Longitude is given in degrees while x is given in meters.
           To convert x from meters to radians we divide x by the
           radius of the Earth at this latitude (GeoUtility.EARTH_R * cos(latitude)),
           then we convert the radians to degrees.
         */

        // Get longitude in degrees at point x
        double radians = x / (Math.cos(latitude * Math.PI / 180.0) * GeoUtility.EARTH_R);
        longitude += radians * 180.0 / Math.PI;

        // Repeat the calculation of latitude for the vertical (north-south) parameter y
        // note that y decreases as latitude increases thus the added negation
        latitude += -y / GeoUtility.EARTH_R * 180.0 / Math.PI;

        return new GeoLatLng(latitude, longitude);
    }

    public double getWidth() {
        return mapWidth;
    }


    public double getHeight() {
        return mapHeight;
    }

    /**
     * Requires a loaded manifest, because index stays null until loadManifest runs.
     */
    public boolean isBeaconKnown(BeaconIdentifier identifier) {
        return index.beacons.contains(identifier);
    }

    public SurfaceMetaData getSurface(BeaconIdentifier beacon, SurfaceType type, double floor) {
        // Local copy, so this call uses one index instance throughout even if loadManifest
        // replaces the field.
        SurfaceCache index = this.index;
        SurfaceMetaData data = index.surfacesByKey.get(new SurfaceKey(beacon, type, floor));
        if (data != null) {
            // mark the surface and its related surfaces as recently used
            data.accessSurface(++index.count);
            for (SurfaceMetaData related : data.nearbySurfaces) {
                related.accessSurface(++index.count);
            }
        }
        return data;
    }

    @Override
    public boolean receivedResponse(Object response, boolean fromCache, APIRequest request, Object extra) {
        if (request == manifestRequest) {
            // optInt returns 0 when "version" is missing, so such a manifest differs from any
            // nonzero online version and triggers a download.
            long versionOnline = ((Number) response).longValue();
            JSONObject manifest = null;
            try {
                manifest = readLocalManifest();
            }
            catch (Exception e) {
                logger.warn("Error getting local manifest: {}", e.getLocalizedMessage());
            }
            if (manifest == null) {
                /* The manifest could not be found,
                    try to download a new version of the
                    positioning database
                 */
                downloadDatabase();
            }
            else if (manifest.optInt("version") != versionOnline) {
                logger.debug("A new positioning database is available, downloading a new database.");
				/* There is a new version available on the
					server, download the new version.
				 */
                downloadDatabase();
            }
            else {
                try {
                    loadManifest(manifest);
                }
                catch (JSONException e) {
                    logger.error("JSONException: {}", e.getLocalizedMessage());
                    logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                    // Same cleanup as a failed download, so initialize can be called again.
                    SuccessListener listener = initListener;
                    initializing = false;
                    initListener = null;
                    if (listener != null) {
                        listener.onResult(false, e);
                    }
                }
            }
            return true;
        }
        else if (request == databaseRequest) {
            // The request was made with RAW_DATA, so the response is a stream of the zip archive.
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream((InputStream) response))) {

                // Get the directory of all files in the zipped database
                String path = FileNameFactory.getInstance().getPositioningDatabaseFolderPath(map);
                // The trailing separator stops a sibling folder that shares the prefix from
                // passing the check (for example "db2" next to "db").
                String canonicalFolder = new File(path).getCanonicalPath() + File.separator;

                byte[] buffer = new byte[8192];
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    String filename = ze.getName();

                    // construct full filesystem path
                    File entry = new File(path, filename);
                    // An entry that resolves outside the folder, for example through "../", aborts
                    // the whole extraction. The catch below then reports failure to the listener.
                    if (!entry.getCanonicalPath().startsWith(canonicalFolder)) {
                        throw new SecurityException("Zip entry outside of the target folder: " + filename);
                    }
                    String outputPath = entry.getAbsolutePath();

                    try (FileOutputStream fileout = new FileOutputStream(outputPath)) {
                        int count;
                        while ((count = zis.read(buffer)) != -1) {
                            fileout.write(buffer, 0, count);
                        }
                    }
                    zis.closeEntry();
                }

                logger.debug("Successfully extracted the ZIP archive");
                // The manifest is read from the extracted files, so the archive must contain it at
                // the manifest path.
                JSONObject manifest = readLocalManifest();

                loadManifest(manifest);

                return true;
            }
            catch (Exception e) {
                logger.error("Error processing download database: {}", e.getLocalizedMessage());
                logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
                // On failure, the listener is cleared and initializing is reset before the listener
                // is called once, so it can call initialize again.
                SuccessListener listener = initListener;
                initializing = false;
                initListener = null;
                if (listener != null) {
                    listener.onResult(false, e);
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest request, Object extra) {
        // Same cleanup as a failed extraction, so initialize can be retried.
        SuccessListener listener = initListener;
        initListener = null;
        initializing = false;
        if (listener != null) {
            listener.onResult(false, exception);
        }
    }

    private JSONObject readLocalManifest() throws Exception {
        String path = FileNameFactory.getInstance().getPositioningDatabaseManifestFilePath(map);
        File file = new File(path);

        // Throwing here makes the caller download the database.
        if (!file.exists()) {
            logger.debug("Manifest does not (yet) exist in local storage at path {}", path);

            throw new Exception("Manifest does not (yet) exist in local storage at path " + path);
        }
        JSONObject jsonObject;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            StringBuilder fileContents = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                fileContents.append(line);
            }

            String jsonString = fileContents.toString();
            jsonObject = new JSONObject(jsonString);
        }
        catch (Exception e) {
            logger.error("Error getting manifest file: {}", e.getLocalizedMessage());
            throw e;
        }
        return jsonObject;
    }

    private void downloadDatabase() {

        String positioningDatabaseDirectoryPath = FileNameFactory.getInstance().getPositioningDatabaseFolderPath(map);

        File directory = new File(positioningDatabaseDirectoryPath);
        // The old folder is removed first, so files from a previous version do not remain next to
        // the new ones.
        if (directory.exists()) {
            deleteRecursively(directory);
        }
        directory.mkdirs();

        databaseRequest = new APIRequest(MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_POSITIONING), this, APIRequest.ResponseType.RAW_DATA);
        String url = UrlFactory.getPositioningDatabaseUrl(map);
        databaseRequest.request(url, null, null);
    }

    private void deleteRecursively(File ff) {
        File files[] = ff.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
            else if (file.isDirectory()){
                deleteRecursively(file);
            }
        }
        ff.delete();
    }

    /**
     * Floors and bounds are set before the index is built and the listener is called. initialized
     * is set last.
     */
    private void loadManifest(JSONObject manifest) throws JSONException {
        JSONArray floors = manifest.getJSONArray("floors");
        this.floors = new ArrayList<>();
        for (int i = 0; i < floors.length(); ++i) {
            this.floors.add(floors.getDouble(i));
        }

        JSONArray bounds = manifest.getJSONArray("bounds");
        GeoLatLng corner1 = GeoJSON.parsePoint(bounds.getJSONArray(0));
        GeoLatLng corner2 = GeoJSON.parsePoint(bounds.getJSONArray(1));
        // The corners may come in either order. topLeft takes the larger latitude and the smaller
        // longitude.
        topLeft = new GeoLatLng(Math.max(corner1.lat, corner2.lat), Math.min(corner1.lng, corner2.lng));
        bottomRight = new GeoLatLng(Math.min(corner1.lat, corner2.lat), Math.max(corner1.lng, corner2.lng));

        GeoLatLng topRight = new GeoLatLng(topLeft.lat, bottomRight.lng);
        GeoLatLng bottomLeft = new GeoLatLng(bottomRight.lat, topLeft.lng);
        // Width and height in meters. These are the grid bounds searched by ProbabilityMerger.
        mapWidth = GeoUtility.calculateLength(topLeft, topRight);
        mapHeight = GeoUtility.calculateLength(topLeft, bottomLeft);

        index = new SurfaceCache(map, manifest, this);

        if (initListener != null) {
            initListener.onResult(true, null);
        }

        initialized = true;
    }

}
