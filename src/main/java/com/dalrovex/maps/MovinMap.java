/*
 * Represents one map built from server JSON. The constructor reads sub types and floors from the
 * properties, then creates four data providers (tile manifest, map data, beacons, navigation
 * nodes), each tied to this map with its own URL and cache file path. Public download and query
 * methods delegate to those providers, either returning directly or through a GetDataListener
 * callback. The positioning engine and router are created on first request and cached in fields,
 * and reset() stops and drops only the positioning engine. downloadImageData() sets the flag read
 * by shouldPrecacheImages() and walks the map, sub types, buildings, beacons and entities to
 * precache their images.
 */
package com.dalrovex.maps;

import com.dalrovex.analytics.AnalyticsService;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.maps.dataproviders.BeaconsDataProvider;
import com.dalrovex.maps.dataproviders.MapDataDataProvider;
import com.dalrovex.maps.dataproviders.NavigationNodesDataProvider;
import com.dalrovex.maps.dataproviders.SingleMapObjectDataProvider;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.routing.MovinRoutingManager;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinMap extends MovinFeatureObject {
	private static Logger logger = LoggerFactory.getLogger(MovinMap.class);

	private MovinPositioningEngine positioningEngine;
	private MovinRoutingManager router;
    /**
     * Sub types keyed by their name field, filled once in the constructor; a later entry with the
     * same name replaces an earlier one.
     */
    private HashMap<String,MovinEntitySubType> subTypes = new HashMap<>();
	/**
	 * Starts false and is only set to true by downloadImageData(); nothing here sets it back.
	 */
	private boolean imagesPrecached;

    private SingleMapObjectDataProvider<MovinTileManifest> tileManifestProvider;
    private MapDataDataProvider mapDataProvider;
    private BeaconsDataProvider beaconsProvider;
    private NavigationNodesDataProvider navigationNodesProvider;

    private List<MovinFloor> floors;
    /**
     * Floors indexed by their number as a boxed Float, so getFloor only finds a floor whose number
     * matches exactly; two floors with the same number leave only the later one here, while both
     * stay in the floors list.
     */
    private HashMap<Float, MovinFloor> floorsByNumber;

	public MovinMap(JSONObject json) throws JSONException {
		super(json);

		// A missing subTypes array is only logged and leaves the sub type map empty; an entry
		// without a name string makes getString throw JSONException out of the constructor.
		JSONArray subTypes = getProperties().optJSONArray("subTypes");
		if(subTypes == null)
        {
            logger.warn("Map data did not have sub types");
        }
		else
        {
            for(int i = 0; i < subTypes.length(); ++i)
            {
                JSONObject subType = subTypes.getJSONObject(i);

                this.subTypes.put(subType.getString("name"), new MovinEntitySubType(subType));
            }
        }

        floors = new ArrayList<>();
        floorsByNumber = new HashMap<>();

        JSONArray floorsJson = properties.optJSONArray("floors");

        if (floorsJson != null) {
            for (int i = 0; i < floorsJson.length(); ++i) {
                JSONObject floorJson = floorsJson.getJSONObject(i);

                MovinFloor floor = new MovinFloor(floorJson);

                floors.add(floor);

                floorsByNumber.put(floor.getFloorNumber(), floor);
            }
        } else {
            logger.error("Floors property not found, could not initialize floors. Is the server version high enough? Using backwards compatible mode");
            // optDouble yields NaN when a key is absent, and any comparison with NaN is false, so
            // the loop below then builds no floors at all.
            double lowestNumber = getLowestFloorNumber();
            double highestNumber = getHighestFloorNumber();

            double currentNumber = lowestNumber;

            // Floors are synthesized in steps of one from lowest to highest inclusive: lowest -1
            // and highest 2 give floors -1, 0, 1 and 2, while lowest 0.5 and highest 2 give 0.5
            // and 1.5.
            while (currentNumber <= highestNumber) {
                JSONObject floorJson = new JSONObject();
                floorJson.put("floorNumber", currentNumber);
                MovinFloor floor = new MovinFloor(floorJson);

                floors.add(floor);

                floorsByNumber.put(floor.getFloorNumber(), floor);

                currentNumber += 1;
            }
        }

        // Each provider is created once per map and receives this map, a cacheable-data flag, a
        // numeric setting, the download URL and the local file path; the URL and path are computed
        // here, so they reflect the map as it is at construction.
        tileManifestProvider = new SingleMapObjectDataProvider<>(this,
                MovinTileManifest.class,
                MovinSDK.MOVIN_CACHEABLE_DATA_TILES,
                8,
                UrlFactory.getTileManifestUrl(this),
                FileNameFactory.getInstance().getTileManifestFilePath(this));

        mapDataProvider = new MapDataDataProvider(this,
                MovinSDK.MOVIN_CACHEABLE_DATA_MAP_DATA,
                8,
                UrlFactory.getMapUrl(this, true, true),
                FileNameFactory.getInstance().getMapDataFilePath(this));

        beaconsProvider = new BeaconsDataProvider(this,
                MovinSDK.MOVIN_CACHEABLE_DATA_BEACONS,
                8,
                UrlFactory.getBeaconGroupsUrl(this, true),
                FileNameFactory.getInstance().getBeaconDataFilePath(this));

        navigationNodesProvider = new NavigationNodesDataProvider(this,
                MovinSDK.MOVIN_CACHEABLE_DATA_ROUTING,
                2,
                UrlFactory.getNavigationNodesUrl(this),
                FileNameFactory.getInstance().getNavigationNodesFilePath(this));
	}

	public String getDescription() {
		return this.properties.optString("description", "");
	}

    public double getLowestFloorNumber() {
        return properties.optDouble("lowestFloorNumber");
    }

    public double getHighestFloorNumber() {
        return properties.optDouble("highestFloorNumber");
    }

    public List<MovinFloor> getFloors() {
        return floors;
    }

    /**
     * The float is boxed to Float for the lookup, and null comes back when no floor has exactly
     * this number.
     */
    public MovinFloor getFloor(float number) {
        return floorsByNumber.get(number);
    }

    public HashMap<String, MovinEntitySubType> getSubTypes() {
        return subTypes;
    }

    public boolean isDownloadingMapData() {
        return mapDataProvider.isDownloading();
    }

    public boolean isDownloadingBeaconData() {
	    return beaconsProvider.isDownloading();
    }

    public boolean isDownloadingTileManifest() {
        return tileManifestProvider.isDownloading();
    }

    public boolean isDownloadingNavigationNodes() {
	    return navigationNodesProvider.isDownloading();
    }

    public boolean shouldPrecacheImages() {
		return imagesPrecached;
	}

	//---------------------------------------------------------------------------------------------
	// Positioning
	//---------------------------------------------------------------------------------------------

	/**
	 * Start a custom positioning engine for this map. The
	 * {@link #downloadBeaconData} method will be called.
	 *
	 * @return The newly created or existing {@link MovinPositioningEngine} object.
	 * @throws RuntimeException If positioning services are currently unavailable. Use
	 * {@link MovinSDK#getServiceSupported} method to ensure services are available before calling this method.
	 */
	public MovinPositioningEngine getPositioningEngine() throws Exception {
        // A cached engine is returned before any service check, so once built it is handed out
        // until reset() clears it.
        if (this.positioningEngine != null) {
            return this.positioningEngine;
        }

		if (!MovinSDK.getServiceSupported(1)) {
            throw new RuntimeException("Positioning service not available");
        }

		MovinBeaconScanner scanner = MovinSDK.getBeaconScanner();
		// The map is registered with the shared scanner and its beacon download is started before
		// the engine is created; the download gets no listener, so its outcome is not reported
		// here.
		scanner.addMap(this, null);

        downloadBeaconData(null);

		this.positioningEngine = new MovinPositioningEngine(this, scanner);

		// Need this hook into the analytics module
		if (AnalyticsService._instanceAlways() != null) {
			AnalyticsService._instanceAlways()._hookToEngine(this.positioningEngine);
		}

		return this.positioningEngine;
	}

	//---------------------------------------------------------------------------------------
	// Routing
	//---------------------------------------------------------------------------------------

	/**
	 * Initialize and return a {@link MovinRoutingManager} that can be used to find routes between two positions.
	 *
	 * @return The newly created {@link MovinRoutingManager} object.
	 */
	public MovinRoutingManager getRouter() {
		// Unlike the positioning engine, the router is never cleared by reset(), so it lasts as
		// long as this map.
		if (this.router != null) {
		    return this.router;
        }

		// performChecks hands back the problem as an exception instead of throwing it; null means
		// the checks passed.
		RuntimeException exception = MovinSDK.performChecks(2);
		if (exception != null) {
		    throw exception;
        }

		this.router = new MovinRoutingManager(this);

		return this.router;
	}

	//---------------------------------------------------------------------------------------------
	// Downloading
	//---------------------------------------------------------------------------------------------

	public void downloadBeaconData(SuccessListener listener) {
	    beaconsProvider.download(listener);
	}

    public void downloadMapData(SuccessListener listener) {
	    mapDataProvider.download(listener);
    }

    public void downloadTileManifest(SuccessListener listener) {
	    tileManifestProvider.download(listener);
    }

    public void downloadNavigationNodes(SuccessListener listener) {
	    navigationNodesProvider.download(listener);
    }

	public void downloadImageData() {
		// The flag is set before any precaching, so shouldPrecacheImages() reports true even if a
		// later step throws.
		this.imagesPrecached = true;
		// Precaches this map's own images first, then each sub type's.
		this.precacheImages();

        for (Map.Entry<String, MovinEntitySubType> entry : this.subTypes.entrySet()) {
            entry.getValue().precacheImages();
        }

        // The synchronous getters read whatever the providers hold at this moment; these checks
        // skip any collection that comes back null.
        if(this.getBuildings() != null) {
            for (MovinBuilding building : this.getBuildings()) {
                building.precacheImages();
            }
        }

        if(this.getBeacons() != null) {
            for (MovinBeacon beacon : this.getBeacons()) {
                beacon.precacheImages();
            }
        }

        if(this.getEntities() != null) {
            for (MovinEntity entity : this.getEntities()) {
                entity.precacheImages();
            }
        }
	}

	//---------------------------------------------------------------------------------------------
	// Beacon data
	//---------------------------------------------------------------------------------------------

    public void getBeacons(GetDataListener<List<MovinBeacon>> listener) {
        // Beacon queries go through the beacon provider's beacon collection; the listener
        // overloads pass the result to a callback, the others return it directly.
        beaconsProvider.getBeacons().getObjects(listener);
    }

    public List<MovinBeacon> getBeacons() {
        return beaconsProvider.getBeacons().getObjects();
    }

    @Deprecated
    public void getBeaconGroups(GetDataListener<List<MovinBeaconGroup>> listener) {
	    // Groups come straight from the provider rather than through the beacon collection.
	    beaconsProvider.getBeaconGroups(listener);
    }

	public void getBeaconsInShape(GeoShape shape, double radius, GetDataListener<List<MovinBeacon>> listener) {
        beaconsProvider.getBeacons().getObjects(shape, radius, listener);
    }

    public List<MovinBeacon> getBeaconsInShape(GeoShape shape, double radius) {
        return beaconsProvider.getBeacons().getObjects(shape, radius);
    }

    public MovinBeacon getNearestBeacon(GeoLatLng position, double maxDistance) {
        return beaconsProvider.getBeacons().getNearest(position, maxDistance);
    }

    public void getNearestBeacon(GeoLatLng position, double maxDistance, GetDataListener<MovinBeacon> listener) {
        beaconsProvider.getBeacons().getNearest(position, maxDistance, listener);
    }

    public MovinBeacon getNearestBeacon(FloorPosition position) {
        // Uses the position's point and floor together; a null position makes the field access
        // throw NullPointerException.
        return beaconsProvider.getBeacons().getNearest(position.position, position.floor);
    }

    public void getNearestBeacon(FloorPosition position, GetDataListener<MovinBeacon> listener) {
        beaconsProvider.getBeacons().getNearest(position.position, position.floor, listener);
    }

    //---------------------------------------------------------------------------------------------
    // Map data
    //---------------------------------------------------------------------------------------------

    /**
     * Get the entities of this map through the given {@link GetDataListener}.
     *
     * @param listener The {@link GetDataListener} callback object.
     */
    public void getEntities(GetDataListener<List<MovinEntity>> listener) {
        mapDataProvider.getEntities().getObjects(listener);
    }

    public List<MovinEntity> getEntities() {
        return mapDataProvider.getEntities().getObjects();
    }

    public void getEntitiesInShape(GeoShape shape, double radius, GetDataListener<List<MovinEntity>> listener) {
        mapDataProvider.getEntities().getObjects(shape, radius, listener);
    }

    public List<MovinEntity> getEntitiesInShape(GeoShape shape, double radius) {
        return mapDataProvider.getEntities().getObjects(shape, radius);
	}

    /**
     * Get the buildings of this map through the given {@link GetDataListener}.
     *
     * @param listener The {@link GetDataListener} callback object.
     */
    public void getBuildings(GetDataListener<List<MovinBuilding>> listener) {
        mapDataProvider.getBuildings().getObjects(listener);
    }

    public List<MovinBuilding> getBuildings() {
        return mapDataProvider.getBuildings().getObjects();
    }

    public void getBuildingsInShape(GeoShape shape, GetDataListener<List<MovinBuilding>> listener) {
        // Buildings are queried with a fixed radius of 0, where entities and beacons take the
        // radius from the caller.
        mapDataProvider.getBuildings().getObjects(shape, 0, listener);
    }

    public List<MovinBuilding> getBuildingsInShape(GeoShape shape) {
        return mapDataProvider.getBuildings().getObjects(shape, 0);
    }

    //---------------------------------------------------------------------------------------------
    // Tile manifest data
    //---------------------------------------------------------------------------------------------

    public void getTileManifest(GetDataListener<MovinTileManifest> listener) {
	    // The tile manifest is a single object rather than a list, so it offers no shape or
	    // nearest queries.
	    tileManifestProvider.getObject(listener);
    }

    public MovinTileManifest getTileManifest() {
        return tileManifestProvider.getObject();
    }

    //---------------------------------------------------------------------------------------------
    // Navigation nodes
    //---------------------------------------------------------------------------------------------

    public void getNavigationNodes(GetDataListener<List<MovinNavigationNode>> listener) {
        // Navigation node queries call the provider directly, while beacons and entities go
        // through a collection on their provider.
        navigationNodesProvider.getObjects(listener);
    }

    public List<MovinNavigationNode> getNavigationNodes() {
        return navigationNodesProvider.getObjects();
    }

    public void getNavigationNodesInShape(GeoShape shape, double radius, GetDataListener<List<MovinNavigationNode>> listener) {
        navigationNodesProvider.getObjects(shape, radius, listener);
    }

    public List<MovinNavigationNode> getNavigationNodesInShape(GeoShape shape, double radius) {
        return navigationNodesProvider.getObjects(shape, radius);
    }

    public MovinNavigationNode getNearestNavigationNode(GeoLatLng position, double maxDistance) {
        return navigationNodesProvider.getNearest(position, maxDistance);
    }

    public void getNearestNavigationNode(GeoLatLng position, double maxDistance, GetDataListener<MovinNavigationNode> listener) {
        navigationNodesProvider.getNearest(position, maxDistance, listener);
    }

    public MovinNavigationNode getNearestNavigationNode(FloorPosition position) {
        return navigationNodesProvider.getNearest(position.position, position.floor);
    }

    public void getNearestNavigationNode(FloorPosition position, GetDataListener<MovinNavigationNode> listener) {
        navigationNodesProvider.getNearest(position.position, position.floor, listener);
    }

    //---------------------------------------------------------------------------------------------
    // Reset
    //---------------------------------------------------------------------------------------------

    public void reset() {
        // Stops and drops the engine so the next getPositioningEngine() call builds a new one and
        // registers the map with the scanner again; the router, floors and provider data are left
        // as they are.
        if (this.positioningEngine != null) {
            this.positioningEngine.stop();
            this.positioningEngine = null;
        }
    }
}
