/*
 * Builds request URLs and JSON request bodies for the cloud service from static settings:
 * customer, host, API key and the HTTPS flag. The customer must be set before any URL is built.
 * Each URL is the base address, a slash, then the path. The keyed builders add the API key twice,
 * as apikey and as apiKey. Path values are inserted with String.format. Query values are joined as
 * key=value text exactly as given, with no encoding. The post-data methods serialize beacon maps,
 * assets and positions with org.json.
 */
package com.dalrovex.utils;

import com.dalrovex.geojson.GeoJSON;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.MovinMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UrlFactory {
    private static String customer = null;
    private static String hostName = "indoormaps.example";
    private static String apiKey = null;
    private static boolean useHttps = true;

    public static void setCustomer(String c) {
        customer = c;
    }

    public static void setHostName(String h) {
        hostName = h;
    }

    public static void setApikey(String a) { apiKey = a; }

    public static void setUseHttps(boolean use) { useHttps = use; }

    /**
     * The customer becomes the first host label in front of hostName, under https or http
     * depending on useHttps. A null customer or host throws instead of producing a partial
     * address.
     */
    public static String getBaseUrl() {
        if(customer == null)
            throw new RuntimeException("Customer is not set, cannot connect to the cloud");
        if(hostName == null)
            throw new RuntimeException("HostName is not set, cannot connect to the cloud");

        if(useHttps)
            return "https://" + customer + "." + hostName;
        else
            return "http://" + customer + "." + hostName;
    }

    public static String getAvailableServicesUrl() {
        return buildKeyedFormatUrl("data/system/getServicesForApiKey/");
    }

    public static String getVersionUrl() {
        return buildKeyedFormatUrl("data/system/version");
    }

    public static String getMapsUrl(boolean includeBuildings, boolean includeEntities) {
        // For example, true and false give getmaps?includeBuildings=true&includeEntities=false,
        // followed by the two apikey pairs. Because values are joined as strings, an unset API key
        // appears as the text null.
        return buildKeyedQueryUrl("data/maps/getmaps", "includeBuildings", String.valueOf(includeBuildings), "includeEntities", String.valueOf(includeEntities));
    }

    public static String getMapUrl(MovinMap map, boolean includeBuildings, boolean includeEntities) {
        validateMap(map);
        // This endpoint names its parameter mapid in lowercase, while the beacon and navigation
        // endpoints use mapId.
        return buildKeyedQueryUrl("data/maps/getmap", "mapid", map.getId(), "includeBuildings", String.valueOf(includeBuildings), "includeEntities", String.valueOf(includeEntities));
    }

    public static String getBeaconGroupsUrl(MovinMap map, boolean includeBeacons) {
        validateMap(map);
        return buildKeyedQueryUrl("data/beacons/getbeacongroups", "mapId", map.getId(), "includeBeacons", String.valueOf(includeBeacons));
    }

    public static String updateShuffledIdsUrl() {
        return buildKeyedFormatUrl("data/beacons/shuffledidupdate");
    }

    public static String getStylesUrl() {
        return buildKeyedFormatUrl("data/maps/getstyles");
    }
    /**
     * Each map entry becomes one object holding the original and the shuffled UUID, major and
     * minor. All of them are gathered in an array under beacons.
     */
    public static String updateShuffledIdsPostData(Map<BeaconIdentifier, BeaconIdentifier> map) throws JSONException {
        JSONArray jsonMap = new JSONArray();
        for(Map.Entry<BeaconIdentifier, BeaconIdentifier> e : map.entrySet())
        {
            BeaconIdentifier kI = e.getKey();
            BeaconIdentifier vI = e.getValue();

            JSONObject jO = new JSONObject();
            jO.put("origUuid", kI.getUUID().toString());
            jO.put("origMajor", kI.getMajor());
            jO.put("origMinor", kI.getMinor());
            jO.put("shuffledUuid", vI.getUUID().toString());
            jO.put("shuffledMajor", vI.getMajor());
            jO.put("shuffledMinor", vI.getMinor());

            jsonMap.put(jO);
        }

        JSONObject top = new JSONObject();
        top.put("beacons", jsonMap);
        return top.toString();
    }

    public static String getNavigationNodesUrl(MovinMap map) {
        validateMap(map);
        return buildKeyedQueryUrl("data/maps/getnavigationnodes", "mapId", map.getId());
    }

    public static String getPositionUrl() {
        return buildKeyedFormatUrl("wps/positioner/getPosition");
    }

    public static String getPositioningDatabaseUrl(MovinMap map) {
        validateMap(map);
        return buildKeyedQueryUrl("wps/export/download/", "map", map.getId());
    }

    public static String getPositioningDatabaseVersionUrl(MovinMap map) {
        validateMap(map);
        return buildKeyedQueryUrl("wps/export/version/", "map", map.getId());
    }

    public static String getTileUrl(String layer, String style, int tileCol, int tileRow, int tileZoom, double tileFloor) {
        return buildKeyedQueryUrl("wmts", "request", "GetTile", "Layer", layer, "Style", style, "TileCol", String.valueOf(tileCol), "TileRow", String.valueOf(tileRow), "TileZoom", String.valueOf(tileZoom), "TileFloor", String.valueOf(tileFloor));
    }

    public static String getTilePackageUrl(MovinMap map, String layer, String style, double floor) {
        validateMap(map);
        // The floor is cast to int, so 2.7 is requested as package 2. The cache file name, by
        // contrast, keeps the full double.
        return buildKeyedFormatUrl("wmts/tiles/package/%s/%s/%s/%d", map.getId(), layer, style, (int)floor);
    }

    public static String getTileManifestUrl(MovinMap map) {
        validateMap(map);
        return buildKeyedFormatUrl("wmts/tiles/packagemanifest/%s", map.getId());
    }

    public static String getRouteUrl(FloorPosition from, FloorPosition to, java.util.List<FloorPosition> waypoints, boolean accessibilityRoute) {
        // The 14 fixed slots hold seven key/value pairs: from, to and accessibility. Each waypoint
        // adds three pairs, or six slots, so two waypoints give 26 entries. waypoints must not be
        // null, because its size is read here.
        String[] arguments = new String[14 + waypoints.size() * 6];
        arguments[0] = "fromLng";
        arguments[1] = String.valueOf(from.position.lng);
        arguments[2] = "fromLat";
        arguments[3] = String.valueOf(from.position.lat);
        arguments[4] = "fromFloor";
        arguments[5] = String.valueOf(from.floor);

        arguments[6] = "toLng";
        arguments[7] = String.valueOf(to.position.lng);
        arguments[8] = "toLat";
        arguments[9] = String.valueOf(to.position.lat);
        arguments[10] = "toFloor";
        arguments[11] = String.valueOf(to.floor);

        arguments[12] = "accessibility";
        arguments[13] = accessibilityRoute ? "true" : "false";

        for(int i = 0; i < waypoints.size(); i++) {
            // Waypoint keys use bracket notation such as waypoints[0][lat] and are not
            // URL-encoded. Latitude comes before longitude here, the reverse of the from and to
            // pairs.
            arguments[14 + i * 6 + 0] = "waypoints["+ i +"][lat]";
            arguments[14 + i * 6 + 1] = String.valueOf(waypoints.get(i).position.lat);
            arguments[14 + i * 6 + 2] = "waypoints["+ i +"][lng]";
            arguments[14 + i * 6 + 3] = String.valueOf(waypoints.get(i).position.lng);
            arguments[14 + i * 6 + 4] = "waypoints["+ i +"][floor]";
            arguments[14 + i * 6 + 5] = String.valueOf(waypoints.get(i).floor);
        }

        return buildKeyedQueryUrl("wrs/navigation/getpath", arguments);
    }

    public static String getTranslationsForMap(MovinMap map) {
        validateMap(map);
        return buildKeyedFormatUrl("data/v2/translations/map/%s", map.getId());
    }

    public static String getTranslationsRouting() {
        return buildKeyedFormatUrl("data/v2/translations/routing/");
    }

    public static String createAssetUrl() {
        return buildKeyedFormatUrl("was/asset/create");
    }

    /**
     * The body is a device asset named "Android SDK", with a nested device object holding the OS
     * type, version and model.
     */
    public static String createAssetPostData(String operatingSystemVersion, String model) throws JSONException {
        JSONObject top = new JSONObject();
        top.put("type", "device");
        top.put("name", "Android SDK");
        JSONObject device = new JSONObject();
            device.put("type", "Android");
            device.put("version", operatingSystemVersion);
            device.put("model", model);
        top.put("device", device);
        return top.toString();
    }

    public static String addMultipleAssetPositionsUrl() {
        return buildKeyedFormatUrl("was/asset/addpositions");
    }

    public static String getAssetUrl(String assetId) {
        return buildKeyedQueryUrl("was/asset/get", "assetid", assetId);
    }

    public static String addAssetPositionPostData(String assetId, FloorPosition position) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("assetId", assetId);
        // The coordinate is sent as a GeoJSON point, and the floor is a separate field beside it.
        obj.put("position", com.dalrovex.geojson.GeoJSON.serializePoint(position.position));
        obj.put("floor", position.floor);
        return obj.toString();
    }

    public static String setBatteryLevelsUrl() {
        return buildKeyedFormatUrl("data/beacons/setbeaconbatterylevels");
    }

    public static String setBatteryLevelsPostData(Map<BeaconIdentifier, Integer> batteryLevels) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
            for(Map.Entry<BeaconIdentifier, Integer> batteryLevel : batteryLevels.entrySet()) {
                // Each beacon's own JSON form is extended with its batteryLevel and then collected
                // under beacons.
                JSONObject beacon = batteryLevel.getKey().toJSONObject();
                beacon.put("batteryLevel", batteryLevel.getValue());
                arr.put(beacon);
            }
        obj.put("beacons", arr);
        return obj.toString();
    }


    private static String formatPath(String path, Object... args) {
        path = String.format(Locale.ENGLISH, path, args);
        // getBaseUrl runs on every call, so a missing customer or host fails at the moment each
        // URL is built.
        return getBaseUrl() + "/" + path;
    }

    /**
     * data is a flat list alternating key and value. The first pair is introduced with ?, the rest
     * with &. An empty list returns the bare path, and an odd count throws.
     */
    private static String buildQueryUrl(String path, String... data) {
        if(data.length == 0)
            return formatPath(path);
        if(data.length % 2 != 0)
            throw new RuntimeException("Data arguments should be an even number");

        String format = "";
        for(int i = 0; i < data.length; i+=2) {
            String key = data[i];
            String value = data[i+1];
            format += (format.length() == 0 ? "?" : "&") + key + "=" + value;
        }
        return formatPath(path) + format;
    }

    private static String buildKeyedFormatUrl(String path, Object... args) {
        // The path is formatted first, and then both API key pairs become the only query
        // parameters.
        return buildQueryUrl(String.format(Locale.ENGLISH, path, args), "apikey", apiKey, "apiKey", apiKey);
    }

    private static String buildKeyedQueryUrl(String path, String... data) {
        // With no extra parameters this produces the same result as buildKeyedFormatUrl with no
        // format arguments.
        if(data.length == 0)
            return buildKeyedFormatUrl(path);
        if(data.length % 2 != 0)
            throw new RuntimeException("Data arguments should be an even number");

        // The array is copied into one four slots longer, so the two API key pairs always come
        // after the caller's parameters.
        String[] finalData = new String[data.length + 4];
        for(int i=0;i<data.length;i++)
            finalData[i] = data[i];
        finalData[data.length+0] = "apikey";
        finalData[data.length+1] = apiKey;
        finalData[data.length+2] = "apiKey";
        finalData[data.length+3] = apiKey;
        return buildQueryUrl(path, finalData);
    }

    private static void validateMap(MovinMap map) {
        if(map == null)
            throw new RuntimeException("Invalid map, map is null");
    }
}
