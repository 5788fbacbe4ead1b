// Replacement for the SDK's cloud API, which can't be had here. It serves the venue in venue.json
// beside this file on a loopback port and does the server's own work from that data and each
// request: routes over the navigation nodes, positions from posted scans, the positioning
// database with rssi surfaces from a path-loss model, tiles and images as plain placeholder PNGs,
// and keeps analytics, battery and shuffled-id uploads. fonts/ holds a copy of DejaVu Sans Mono, a
// font of this machine, for the style that names it.
package replacementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {
    static final double EARTH_RADIUS = 6378137.0;
    /** Path loss: the rssi at one meter, the exponent, and the loss through each floor. */
    static final double RSSI_AT_ONE_METER = -59, PATH_LOSS_EXPONENT = 2.2, FLOOR_LOSS = 15;
    static final double SURFACE_MIN = -100, SURFACE_MAX = -30, SURFACE_INTERVAL = 1;
    static final int MIN_ZOOM = 16, MAX_ZOOM = 21, DATABASE_VERSION = 1;

    private final HttpServer server;
    /** The venue served; a test may change it while the server runs. */
    public final JSONObject venue;
    private final AtomicInteger assetCounter = new AtomicInteger();
    /** The analytics assets by id, each with the positions uploaded for it. */
    public final Map<String, JSONObject> assets = new ConcurrentHashMap<>();
    public final List<JSONObject> batteryUploads = new CopyOnWriteArrayList<>();
    public final List<JSONObject> shuffledIdUploads = new CopyOnWriteArrayList<>();
    /** Every request path with its query, in the order received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ReplacementServer(int port) throws IOException, JSONException {
        this(port, loadVenue());
    }

    public ReplacementServer(int port, JSONObject venue) throws IOException {
        this.venue = venue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The venue in venue.json beside this class. */
    public static JSONObject loadVenue() throws IOException, JSONException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("venue.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Starts on a free loopback port and points this JVM's plain HTTP at it as a proxy. */
    public static ReplacementServer startAsProxy(JSONObject venue) throws IOException {
        ReplacementServer server = new ReplacementServer(0, venue);
        server.useAsProxy();
        return server;
    }

    /** Points this JVM's plain HTTP at this server as a proxy. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getCustomer() {
        return venue.optString("customer");
    }

    public String getApiKey() {
        return venue.optJSONArray("apiKeys").optString(0);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server for customer '" + server.getCustomer() + "', api key '" + server.getApiKey()
                + "', on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort()
                + " (use it as the HTTP proxy)");
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(path + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", solidPng(32, 32, new Color(path.hashCode() | 0xff000000)));
                return;
            }
            if (path.matches("/fonts/[\\w.-]+") && ReplacementServer.class.getResource(path.substring(1)) != null) {
                try (InputStream font = ReplacementServer.class.getResourceAsStream(path.substring(1))) {
                    send(exchange, 200, "font/ttf", font.readAllBytes());
                }
                return;
            }
            if (!path.matches("/(data|wmts|wps|wrs|was)(/.*)?")) {
                send(exchange, 404, "text/plain", ("No such file: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || !host.startsWith(getCustomer() + ".")) {
                sendJson(exchange, error("Unknown customer"));
                return;
            }
            if (!contains(venue.getJSONArray("apiKeys"), query.get("apikey"))) {
                sendJson(exchange, error("Invalid api key"));
                return;
            }
            route(exchange, path, query, body);
        } catch (Exception e) {
            sendJson(exchange, error(e.toString()));
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        String[] parts = path.split("/");
        String mapId = query.containsKey("mapid") ? query.get("mapid") : query.containsKey("mapId") ? query.get("mapId") : query.get("map");
        if (path.startsWith("/wmts/tiles/")) {
            mapId = parts[4];
        } else if (path.startsWith("/data/v2/translations/map/")) {
            mapId = parts[5];
        }
        JSONObject venueMap = mapId != null ? findMap(mapId) : null;
        if (mapId != null && venueMap == null) {
            sendJson(exchange, error("Unknown map " + mapId));
            return;
        }
        switch (path.startsWith("/wmts/tiles/") || path.startsWith("/data/v2/translations/map/") ? parts[1] + "/" + parts[2] + "/" + parts[3] : path) {
            case "/data/system/getServicesForApiKey/":
                sendJson(exchange, success("services", venue.getJSONArray("services")));
                break;
            case "/data/system/version":
                sendJson(exchange, success("version", venue.getString("version")));
                break;
            case "/data/maps/getstyles":
                sendJson(exchange, success("styles", venue.getJSONArray("styles")));
                break;
            case "/data/maps/getmaps": {
                JSONArray maps = new JSONArray();
                for (int i = 0; i < venue.getJSONArray("maps").length(); i++)
                    maps.put(venue.getJSONArray("maps").getJSONObject(i).getJSONObject("map"));
                sendJson(exchange, success("maps", maps));
                break;
            }
            case "/data/maps/getmap":
                sendJson(exchange, success("data", new JSONObject().put("buildings", venueMap.getJSONArray("buildings"))));
                break;
            case "/data/beacons/getbeacongroups":
                sendJson(exchange, success("beaconGroups", venueMap.getJSONArray("beaconGroups")));
                break;
            case "/data/maps/getnavigationnodes":
                sendJson(exchange, success("navigationNodes", venueMap.getJSONArray("navigationNodes")));
                break;
            case "data/v2/translations":
                sendJson(exchange, success("translations", venueMap.getJSONArray("translations")));
                break;
            case "/data/v2/translations/routing/":
                sendJson(exchange, success("translations", venue.getJSONArray("routingTranslations")));
                break;
            case "wmts/tiles/packagemanifest":
                sendJson(exchange, success("manifest", tileManifest(venueMap)));
                break;
            case "wmts/tiles/package":
                // Packages are made for the map's floors; other floors are drawn tile by tile.
                if (hasFloor(venueMap, Double.parseDouble(parts[7])))
                    send(exchange, 200, "application/zip", tilePackage(venueMap, Double.parseDouble(parts[7])));
                else
                    send(exchange, 404, "text/plain", ("No tile package for floor " + parts[7]).getBytes(StandardCharsets.UTF_8));
                break;
            case "/wmts":
                send(exchange, 200, "image/png", tile(Double.parseDouble(query.get("TileFloor"))));
                break;
            case "/wps/export/version/":
                sendJson(exchange, success("version", DATABASE_VERSION));
                break;
            case "/wps/export/download/":
                send(exchange, 200, "application/zip", positioningDatabase(venueMap));
                break;
            case "/wps/positioner/getPosition":
                sendJson(exchange, position(new JSONObject(body)));
                break;
            case "/wrs/navigation/getpath":
                sendJson(exchange, path(query));
                break;
            case "/was/asset/create": {
                String assetId = "asset-" + assetCounter.incrementAndGet();
                assets.put(assetId, new JSONObject(body).put("id", assetId).put("positions", new JSONArray()));
                sendJson(exchange, success("assetId", assetId));
                break;
            }
            case "/was/asset/get": {
                JSONObject asset = assets.get(query.get("assetid"));
                sendJson(exchange, asset != null ? success("asset", asset) : error("Unknown asset"));
                break;
            }
            case "/was/asset/addpositions": {
                JSONObject upload = new JSONObject(body);
                JSONObject asset = assets.get(upload.optString("assetId"));
                if (asset == null) {
                    sendJson(exchange, error("Unknown asset"));
                    break;
                }
                JSONArray positions = upload.getJSONArray("positions");
                for (int i = 0; i < positions.length(); i++)
                    asset.getJSONArray("positions").put(positions.get(i));
                sendJson(exchange, new JSONObject().put("success", true));
                break;
            }
            case "/data/beacons/setbeaconbatterylevels":
                batteryUploads.add(new JSONObject(body));
                sendJson(exchange, new JSONObject().put("success", true));
                break;
            case "/data/beacons/shuffledidupdate":
                shuffledIdUploads.add(new JSONObject(body));
                sendJson(exchange, new JSONObject().put("success", true));
                break;
            default:
                send(exchange, 404, "text/plain", ("No such endpoint: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject findMap(String mapId) throws JSONException {
        JSONArray maps = venue.getJSONArray("maps");
        for (int i = 0; i < maps.length(); i++) {
            if (maps.getJSONObject(i).getJSONObject("map").optString("id").equals(mapId))
                return maps.getJSONObject(i);
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0)
                    query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value))
                return true;
        }
        return false;
    }

    private static JSONObject success(String key, Object value) throws JSONException {
        return new JSONObject().put("success", true).put(key, value);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Geometry: meters east and south of a corner, Web Mercator tiles
    // ---------------------------------------------------------------------------------------

    /** [west, south, east, north] of the map's geometry. */
    private static double[] bounds(JSONObject venueMap) throws JSONException {
        JSONArray ring = venueMap.getJSONObject("map").getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < ring.length(); i++) {
            double lng = ring.getJSONArray(i).getDouble(0), lat = ring.getJSONArray(i).getDouble(1);
            b[0] = Math.min(b[0], lng);
            b[1] = Math.min(b[1], lat);
            b[2] = Math.max(b[2], lng);
            b[3] = Math.max(b[3], lat);
        }
        return b;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static int tileX(double lng, int zoom) {
        return (int) Math.floor((lng + 180) / 360 * (1 << zoom));
    }

    static int tileY(double lat, int zoom) {
        double sin = Math.sin(Math.toRadians(lat));
        return (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1 << zoom));
    }

    // ---------------------------------------------------------------------------------------
    // Tiles and images
    // ---------------------------------------------------------------------------------------

    private JSONObject tileManifest(JSONObject venueMap) throws JSONException {
        double[] b = bounds(venueMap);
        JSONArray zoomLevels = new JSONArray();
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            zoomLevels.put(new JSONObject().put("zoom", zoom)
                    .put("rowMin", tileY(b[3], zoom)).put("rowMax", tileY(b[1], zoom))
                    .put("columnMin", tileX(b[0], zoom)).put("columnMax", tileX(b[2], zoom)));
        }
        JSONArray styles = new JSONArray();
        for (int i = 0; i < venue.getJSONArray("styles").length(); i++)
            styles.put(venue.getJSONArray("styles").getJSONObject(i).getString("name"));
        JSONObject layer = new JSONObject().put("name", "Indoor").put("tileWidth", 256).put("tileHeight", 256).put("zoomLevels", zoomLevels);
        return new JSONObject().put("layers", new JSONArray().put(layer)).put("styles", styles)
                .put("defaultLayer", "Indoor").put("defaultStyle", styles.getString(0));
    }

    /** Every tile of the map on one floor, as "zoom/x/y.png". */
    private byte[] tilePackage(JSONObject venueMap, double floor) throws IOException, JSONException {
        double[] b = bounds(venueMap);
        byte[] tile = tile(floor);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
                for (int x = tileX(b[0], zoom); x <= tileX(b[2], zoom); x++) {
                    for (int y = tileY(b[3], zoom); y <= tileY(b[1], zoom); y++) {
                        zip.putNextEntry(new ZipEntry(zoom + "/" + x + "/" + y + ".png"));
                        zip.write(tile);
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A placeholder tile: one light colour per floor. */
    private static byte[] tile(double floor) throws IOException {
        Color[] colours = {new Color(0xdde6f0), new Color(0xe2f0dd), new Color(0xf0e6dd)};
        return solidPng(256, 256, colours[(int) Math.floorMod((long) floor, colours.length)]);
    }

    static byte[] solidPng(int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Positioning
    // ---------------------------------------------------------------------------------------

    static double expectedRssi(double meters, double floors) {
        return RSSI_AT_ONE_METER - 10 * PATH_LOSS_EXPONENT * Math.log10(Math.max(1, meters)) - FLOOR_LOSS * Math.abs(floors);
    }

    private static List<JSONObject> beacons(JSONObject venueMap) throws JSONException {
        List<JSONObject> beacons = new ArrayList<>();
        JSONArray groups = venueMap.getJSONArray("beaconGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray groupBeacons = groups.getJSONObject(i).getJSONArray("beacons");
            for (int j = 0; j < groupBeacons.length(); j++)
                beacons.add(groupBeacons.getJSONObject(j));
        }
        return beacons;
    }

    private static JSONArray floorNumbers(JSONObject venueMap) throws JSONException {
        JSONArray floors = venueMap.getJSONObject("map").getJSONObject("properties").getJSONArray("floors");
        JSONArray numbers = new JSONArray();
        for (int i = 0; i < floors.length(); i++)
            numbers.put(floors.getJSONObject(i).getDouble("floorNumber"));
        return numbers;
    }

    private static boolean hasFloor(JSONObject venueMap, double floor) throws JSONException {
        JSONArray floors = floorNumbers(venueMap);
        for (int i = 0; i < floors.length(); i++) {
            if (floors.getDouble(i) == floor)
                return true;
        }
        return false;
    }

    /**
     * A flat zip of manifest.json and, per beacon and floor, a grey PNG of the rssi expected at
     * each square meter, from the top-left corner of the map eastward and southward.
     */
    private byte[] positioningDatabase(JSONObject venueMap) throws IOException, JSONException {
        double[] b = bounds(venueMap);
        double west = b[0], north = b[3];
        int width = (int) Math.ceil(distance(north, west, north, b[2]) / SURFACE_INTERVAL) + 1;
        int height = (int) Math.ceil(distance(north, west, b[1], west) / SURFACE_INTERVAL) + 1;
        JSONArray floors = floorNumbers(venueMap);
        JSONArray manifestBeacons = new JSONArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JSONObject beacon : beacons(venueMap)) {
                double beaconLng = beacon.getJSONArray("position").getDouble(0), beaconLat = beacon.getJSONArray("position").getDouble(1);
                double beaconX = distance(north, west, north, beaconLng), beaconY = distance(north, west, beaconLat, west);
                JSONArray surfaces = new JSONArray();
                for (int f = 0; f < floors.length(); f++) {
                    double floor = floors.getDouble(f);
                    // Grey, stored as RGB so that no colour space conversion changes the values.
                    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            double rssi = expectedRssi(Math.hypot(x * SURFACE_INTERVAL - beaconX, y * SURFACE_INTERVAL - beaconY), floor - beacon.getDouble("floor"));
                            int grey = (int) Math.round(255 * Math.max(0, Math.min(1, (rssi - SURFACE_MIN) / (SURFACE_MAX - SURFACE_MIN))));
                            image.setRGB(x, y, new Color(grey, grey, grey).getRGB());
                        }
                    }
                    String fileName = beacon.getString("id") + "_" + (int) floor + ".png";
                    zip.putNextEntry(new ZipEntry(fileName));
                    ImageIO.write(image, "png", zip);
                    zip.closeEntry();
                    surfaces.put(new JSONObject().put("floor", floor).put("fileName", fileName).put("offsetX", 0).put("offsetY", 0)
                            .put("minValue", SURFACE_MIN).put("maxValue", SURFACE_MAX).put("interval", SURFACE_INTERVAL)
                            .put("width", width).put("height", height));
                }
                JSONObject identifier = new JSONObject().put("uuid", beacon.getString("uuid")).put("major", beacon.getInt("major")).put("minor", beacon.getInt("minor"));
                manifestBeacons.put(new JSONObject().put("beacon", identifier).put("surfaces", surfaces).put("densitySurfaces", new JSONArray()));
            }
            JSONObject manifest = new JSONObject().put("version", DATABASE_VERSION).put("floors", floors)
                    .put("bounds", new JSONArray().put(new JSONArray().put(west).put(north)).put(new JSONArray().put(b[2]).put(b[1])))
                    .put("beacons", manifestBeacons);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * The centroid of the known beacons that were heard, each weighted by the inverse square of
     * the distance its rssi gives, on the floor of the strongest one.
     */
    private JSONObject position(JSONObject scan) throws JSONException {
        JSONArray results = scan.getJSONArray("bluetoothScanResults");
        double sumWeight = 0, lat = 0, lng = 0, floor = 0, strongest = -Double.MAX_VALUE;
        JSONArray maps = venue.getJSONArray("maps");
        for (int m = 0; m < maps.length(); m++) {
            for (JSONObject beacon : beacons(maps.getJSONObject(m))) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject id = results.getJSONObject(i).getJSONObject("id");
                    double rssi = results.getJSONObject(i).getDouble("rssi");
                    if (!id.optString("uuid").equalsIgnoreCase(beacon.getString("uuid")) || id.optInt("major") != beacon.getInt("major") || id.optInt("minor") != beacon.getInt("minor"))
                        continue;
                    double meters = Math.pow(10, (RSSI_AT_ONE_METER - rssi) / (10 * PATH_LOSS_EXPONENT));
                    double weight = 1 / Math.pow(Math.max(1, meters), 2);
                    lat += weight * beacon.getJSONArray("position").getDouble(1);
                    lng += weight * beacon.getJSONArray("position").getDouble(0);
                    sumWeight += weight;
                    if (rssi > strongest) {
                        strongest = rssi;
                        floor = beacon.getDouble("floor");
                    }
                }
            }
        }
        if (sumWeight == 0)
            return error("No known beacons in the scan");
        JSONObject position = new JSONObject().put("floor", floor).put("position", new JSONArray().put(lng / sumWeight).put(lat / sumWeight));
        return success("position", position);
    }

    // ---------------------------------------------------------------------------------------
    // Routing
    // ---------------------------------------------------------------------------------------

    /** The cost of changing floors by stairs or elevator, in meters of walking. */
    static final double STAIRS_COST = 10, ELEVATOR_COST = 20;

    /**
     * The shortest path over the navigation nodes, from the node nearest each point on its floor
     * to the next; an accessible route leaves the stairs out.
     */
    private JSONObject path(Map<String, String> query) throws JSONException {
        boolean accessible = "true".equals(query.get("accessibility"));
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{Double.parseDouble(query.get("fromLat")), Double.parseDouble(query.get("fromLng")), Double.parseDouble(query.get("fromFloor"))});
        for (int i = 0; query.containsKey("waypoints[" + i + "][lat]"); i++)
            points.add(new double[]{Double.parseDouble(query.get("waypoints[" + i + "][lat]")), Double.parseDouble(query.get("waypoints[" + i + "][lng]")), Double.parseDouble(query.get("waypoints[" + i + "][floor]"))});
        points.add(new double[]{Double.parseDouble(query.get("toLat")), Double.parseDouble(query.get("toLng")), Double.parseDouble(query.get("toFloor"))});

        Map<String, JSONObject> nodes = new HashMap<>();
        JSONArray maps = venue.getJSONArray("maps");
        for (int m = 0; m < maps.length(); m++) {
            JSONArray mapNodes = maps.getJSONObject(m).getJSONArray("navigationNodes");
            for (int i = 0; i < mapNodes.length(); i++) {
                JSONObject node = mapNodes.getJSONObject(i);
                if (!(accessible && "stairs".equals(node.getJSONObject("properties").optString("kind"))))
                    nodes.put(node.getString("id"), node);
            }
        }
        JSONArray route = new JSONArray();
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            JSONObject from = nearest(nodes, points.get(i - 1)), to = nearest(nodes, points.get(i));
            if (from == null || to == null)
                return error("No navigation node near a route point");
            List<JSONObject> segment = new ArrayList<>();
            double length = shortestPath(nodes, from, to, segment);
            if (length < 0)
                return error("No route found");
            total += length;
            for (int j = (i == 1 ? 0 : 1); j < segment.size(); j++)
                route.put(new JSONObject().put("floor", segment.get(j).getDouble("floor")).put("position", segment.get(j).getJSONArray("position")));
        }
        return new JSONObject().put("success", true).put("route", route).put("meta", new JSONObject().put("distance", total));
    }

    private static JSONObject nearest(Map<String, JSONObject> nodes, double[] point) throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject node : nodes.values()) {
            if (node.getDouble("floor") != point[2])
                continue;
            double d = distance(point[0], point[1], node.getJSONArray("position").getDouble(1), node.getJSONArray("position").getDouble(0));
            if (d < bestDistance) {
                bestDistance = d;
                best = node;
            }
        }
        return best;
    }

    private static double walk(JSONObject a, JSONObject b) throws JSONException {
        return distance(a.getJSONArray("position").getDouble(1), a.getJSONArray("position").getDouble(0),
                b.getJSONArray("position").getDouble(1), b.getJSONArray("position").getDouble(0));
    }

    /** Dijkstra; fills path and gives its walked length, or -1 where to can't be reached. */
    private static double shortestPath(Map<String, JSONObject> nodes, JSONObject from, JSONObject to, List<JSONObject> path) throws JSONException {
        Map<String, Double> cost = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        cost.put(from.getString("id"), 0.0);
        queue.add(new Object[]{from.getString("id"), 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String id = (String) head[0];
            if ((Double) head[1] > cost.get(id))
                continue;
            if (id.equals(to.getString("id")))
                break;
            JSONObject node = nodes.get(id);
            JSONArray links = node.getJSONObject("properties").getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject next = nodes.get(links.getJSONObject(i).getString("toId"));
                if (next == null)
                    continue;
                double step = walk(node, next);
                if (node.getDouble("floor") != next.getDouble("floor"))
                    step += "elevator".equals(next.getJSONObject("properties").optString("kind")) ? ELEVATOR_COST : STAIRS_COST;
                double nextCost = cost.get(id) + step;
                String nextId = next.getString("id");
                if (nextCost < cost.getOrDefault(nextId, Double.MAX_VALUE)) {
                    cost.put(nextId, nextCost);
                    previous.put(nextId, id);
                    queue.add(new Object[]{nextId, nextCost});
                }
            }
        }
        if (!cost.containsKey(to.getString("id")))
            return -1;
        double length = 0;
        for (String id = to.getString("id"); id != null; id = previous.get(id)) {
            if (!path.isEmpty())
                length += walk(nodes.get(id), path.get(0));
            path.add(0, nodes.get(id));
        }
        return length;
    }
}
