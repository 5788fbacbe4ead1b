/*
 * Collects floor positions from the hooked positioning engines and beacon scans into a throttled
 * queue, then uploads them in batches tagged with an analytics asset id. The constructor sends a
 * create-asset request that carries the analytics id file path. A response flagged as cached is
 * checked by a verify request before use; error code 4 on that check deletes the file and repeats
 * creation. Until setAssetId runs, addPosition drops positions and getAnalyticsId parks its
 * listeners, which are answered once it runs. The expected order of calls is _initialize, then
 * _hookToEngine or _hookToScanner, and finally _deinitialize.
 */
package com.dalrovex.analytics;

import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinPositionedDataObject;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.positioning.realtime.MovinPositioningEngine;
import com.dalrovex.scanner.BeaconProximity;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.DeviceInfo;
import com.dalrovex.utils.FileNameFactory;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsService implements APIRequestDelegate, MovinPositioningListener, MovinBeaconScannerListener {
	private static Logger logger = LoggerFactory.getLogger(AnalyticsService.class);
	private static boolean enabled = true;
	private List<MovinPositioningEngine> engines = new ArrayList<MovinPositioningEngine>();

	private synchronized void addPosition(FloorPosition position){
		// Accepts at most one position per ADD_POSITION_INTERVAL (10 s), counted from the last
		// accepted position. Rejected positions do not move lastPositionTime, so a steady stream
		// is sampled about every 10 s.
		if (TimingProvider.getInstance().getTime() < this.lastPositionTime + AnalyticsService.ADD_POSITION_INTERVAL) {
			return;
		}
		
		// Before setAssetId runs, or after it ran with a null id, positions are discarded rather
		// than kept for later.
		if (!initialized || assetId == null || position == null)
			return;
		
		pendingPositions.add(new QueuedPosition(position, TimingProvider.getInstance().getTime()));
		logger.verbose("Added position {} {} {} to the analytics queue as number {}", 
				position.position.lat, position.position.lng, position.floor, getPendingUpdates());
		
		this.lastPositionTime = TimingProvider.getInstance().getTime();
		
		// make sure we don't have more than 360 pending updates,
		// if we have, throw out old updates
		if (getPendingUpdates() > 360 && uploadPositionsRequest.getRequestsInProgress() == 0) {
			// Trimming happens only when no upload is running. A running upload later removes
			// uploadBatchSize entries from the front, and trimming at that point would make that
			// removal drop unsent positions. Example: 365 queued and idle, so the 5 oldest go.
			while (getPendingUpdates() > 360) {
				pendingPositions.remove(0);
			}
		}
		
		// WE check the number of pending updates at every addPosition
		// this should be enough. However if it turns out that we
		// don't flush often enough positions might get lost.
		if (getPendingUpdates() > AnalyticsService.FLUSH_UPDATES_INTERVAL)
			flushPendingUpdates();
	}
	
	public int getPendingUpdates(){
		return pendingPositions.size();
	}

	/**
	 * Before initialization the listener is stored and called later from setAssetId. After it, the
	 * listener is called at once with the id or the stored error.
	 */
	public void getAnalyticsId(GetDataListener<String> listener) {
		// delayed load, will be set on setAssetId
		if (!initialized) {
			analyticsIdListeners.add(listener);
		} else {
			listener.onGetData(assetId, initError);
		}
	}

	public static long ADD_POSITION_INTERVAL = 10 * 1000;
	private String assetId;
	private String newAssetId;
	private Exception initError;
	private List<GetDataListener<String>> analyticsIdListeners = new ArrayList<GetDataListener<String>>();
	private boolean initialized;
	private long lastPositionTime;
	private static AnalyticsService instance;
	/**
	 * Returns null while analytics are disabled, even if an instance exists. _instanceAlways
	 * ignores the flag.
	 */
	public static AnalyticsService getInstance() {
		if (!enabled) {
			return null;
		}
		return instance;
	}
	
	private List<QueuedPosition> pendingPositions = new ArrayList<QueuedPosition>();
	
	/**
	 * A flush starts once more than 6 positions are pending, so at the 10 s sampling rate a batch
	 * of 7 goes out about every 70 s.
	 */
	public static int FLUSH_UPDATES_INTERVAL = 6;
	private int uploadBatchSize;
	
	/**
	 * Synchronized with addPosition and with the removal in receivedResponse, so the queue and
	 * uploadBatchSize change consistently.
	 */
	public synchronized void flushPendingUpdates() {
		try {
			// nothing to upload or an upload is still running
			if (pendingPositions.size() == 0 || uploadPositionsRequest.getRequestsInProgress() > 0) {
				return;
			}
			
			// The batch size is fixed here and only a successful response removes it. Example: 7
			// queued, 2 more arrive during the upload, and success removes the first 7 so 2
			// remain. On failure nothing is removed and the next flush resends all of them.
			uploadBatchSize = pendingPositions.size();
			logger.debug("Uploading {} items to server...", uploadBatchSize);
			
			JSONArray positions = new JSONArray();
			for (int i = 0; i < uploadBatchSize; i++) {
				QueuedPosition queued = pendingPositions.get(i);
				JSONObject position = queued.position.toJSONObject();
				// This is the time the position was queued, not the upload time.
				position.put("timestamp", queued.timestamp);
				positions.put(position);
			}
			
			JSONObject postData = new JSONObject();
			postData.put("assetId", assetId);
			postData.put("positions", positions);
			uploadPositionsRequest.request(UrlFactory.addMultipleAssetPositionsUrl(), postData.toString(), null, null);
		} catch (JSONException e) {
			logger.error("JSON Exception occurred: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
		}
	}
	
	// ANALYTICS ID //
	
	private APIRequest createAssetRequest;
	private APIRequest verifyAssetRequest;
	private APIRequest uploadPositionsRequest;
	// ANALYTICS SERVICE //
	
	private AnalyticsService() {
		// The callbacks route responses by comparing request identity, so each of the three
		// requests must be its own instance.
		createAssetRequest = new APIRequest(MovinCacheProtocol.standard().withAllowSyncing(false), this);
		verifyAssetRequest = new APIRequest(MovinCacheProtocol.doNotCache().withTimeout(15), this);
		uploadPositionsRequest = new APIRequest(MovinCacheProtocol.doNotCache().withTimeout(10), this);
				
		//*****************************
		// create or request assetId //
		//*****************************
		
		try {
			String postData = UrlFactory.createAssetPostData(DeviceInfo.getInstance().getOSVersion(), 
					DeviceInfo.getInstance().getDeviceModel());
			logger.debug("Sending create asset request with data: {}", postData);
			// If this response comes back flagged as cached, receivedResponse verifies the id
			// before accepting it.
			createAssetRequest.request(UrlFactory.createAssetUrl(), postData, 
					FileNameFactory.getInstance().getAnalyticsIDFilePath(), null);
		} catch (JSONException e) {
			logger.error("JSONException creating asset post data: {}", e.getLocalizedMessage());
		}
	}
	
	//
	// Setup
	//
	
	public static AnalyticsService _instanceAlways() {
		return instance;
	}
	
	public static void _initialize() {
		logger.debug("Initializing AnalyticsService");
		instance = new AnalyticsService();
	}

	/**
	 * Detaches from every engine and the scanner, starts a final upload of what remains, and
	 * clears the singleton so _initialize can create a fresh one.
	 */
	public void _deinitialize(){
		for (MovinPositioningEngine engine : this.engines){
			engine.removePositioningListener(this);	
		}
		this.engines.clear();
		
		if (this.scanner != null){
			this.scanner.removeSilentListener(this);
			this.scanner = null;
		}
		
		// if the app gets deinitialized, try to flush out
		// all remaining updates
		this.flushPendingUpdates();
		
		// remove the instance so we don't have
		// any multiple instances
		AnalyticsService.instance = null;
	}
	
	public static void _setEnabled(boolean enabled) {
		AnalyticsService.enabled = enabled;
	}
	

	//
	// Attach listeners
	//

	public void _hookToEngine(MovinPositioningEngine engine){
		if (engine == null)
			return;
		
		engine.addPositioningListener(this);
		this.engines.add(engine);
	}
	
	private MovinBeaconScanner scanner;
	public void _hookToScanner(MovinBeaconScanner scanner){
		if (scanner == null)
			return;
		
		scanner.addSilentListener(this);
		this.scanner = scanner;
	}
	
	//
	// Listeners
	//

	@Override
	public void updatedPosition(FloorPosition position) {
		// The static flag only stops new positions here and in didRangeBeacons. Queued positions
		// are still uploaded by flushPendingUpdates.
		if (AnalyticsService.enabled == false) {
			return;
		}
		this.addPosition(position);
	}
		
	@Override
	public boolean receivedResponse(Object data, boolean cache, APIRequest request, Object extra) {
		if (request == createAssetRequest) {
			String assetId = (String)data;
			
			// A cached id is held in newAssetId and only accepted after the verify request
			// answers. A fresh id from the server is accepted directly.
			if (cache) {
				// attemp to verify the asset
				if (assetId == null) {
					setAssetId(assetId, new Exception("Asset id was not set"));
					return false;
				}
				
				newAssetId = assetId;

				verifyAssetRequest.request(UrlFactory.getAssetUrl(assetId), null, null);
				return true;
			} else {
				if (assetId == null) {
					setAssetId(assetId, new Exception("Asset id was not set"));
					return false;
				}
				
				setAssetId(assetId, null);
				return true;
			}
		} else if (request == verifyAssetRequest) {
			
			// The verify response body is not read, because the id being checked is the stored
			// newAssetId.
			setAssetId(newAssetId, null);
			return false;
		} else if (request == uploadPositionsRequest) {
			synchronized (this) {
				logger.debug("Successfully uploaded positions to the server, " 
						+ "removing {} items from the queue, {} items remain in the queue.",
						uploadBatchSize, getPendingUpdates()-uploadBatchSize);
				
				// remove the uploaded positions from the front of the queue
				for (int i=0; i<uploadBatchSize; i++) {
					pendingPositions.remove(0);
				}
				
				return false;
			}
		}
		
		return false;
	}
	
	@Override
	public void receivedException(APIRequestException e, APIRequest request, Object extra) {
		if (request == createAssetRequest) {
			
			logger.error("Failed to create asset id. {}", e.getLocalizedMessage());
			setAssetId(null, e);
			
		} else if (request == verifyAssetRequest) {
			
			// Error code 4 is treated as the stored id being invalid. Any other error keeps the
			// stored id, on the assumption that the device is offline.
			if (e.getErrorCode() == 4) {
				// the stored id is invalid, create a new one
			
				// remove the existing file, it was invalid
				try {
					new File(FileNameFactory.getInstance().getAnalyticsIDFilePath()).delete();
				} catch (Exception ee) {
					logger.debug("Removing the existing analytics ID file failed: {}", ee.getLocalizedMessage());
				}
				
				// retry the create asset request
				try {
					String postData = UrlFactory.createAssetPostData(DeviceInfo.getInstance().getOSVersion(), 
							DeviceInfo.getInstance().getDeviceModel());
					createAssetRequest.request(UrlFactory.createAssetUrl(), postData, 
							FileNameFactory.getInstance().getAnalyticsIDFilePath(), null);
				} catch (JSONException ee) {
					// On this path setAssetId is not called, so initialized stays false and
					// addPosition keeps discarding positions.
					logger.error("JSONException creating asset request: {}", ee.getLocalizedMessage());
					logger.error("Stacktrace: {}", Log.getStackTraceString(ee));
					
					// essentially not possible to recover
					return;
				}
				
			} else {
				logger.info("Exception occurred in verify asset: {}", e.getLocalizedMessage());
				logger.info("This is probably a connection error. " 
							+ "Assume no internet is available and assume the analyticsId is still OK.");
				
				setAssetId(newAssetId, null);
			
			}
		} else if (request == uploadPositionsRequest) {
			
			// the positions stay in the queue for the next upload
			logger.error("Failed to upload asset positions. {}", e.getLocalizedMessage());
		}
	}
	
	/**
	 * Marks the service initialized even when an error is given, so parked listeners learn the
	 * outcome. Each parked listener is called once, and then the list is dropped.
	 */
	private void setAssetId(String assetId, Exception errorInitializing) {
		this.assetId = assetId;
		this.initError = errorInitializing;
		this.initialized = true;
		
		if (errorInitializing != null) {
			logger.error("Initialized analytics service with error: {}", errorInitializing.getLocalizedMessage());
		}
		
		// make sure all waiting listeners are notified
		for (GetDataListener<String> listener : this.analyticsIdListeners) {
			listener.onGetData(this.assetId, this.initError);
		}
		this.analyticsIdListeners = null;
	}

	@Override
	public boolean isValidNearestBeacon(MovinBeaconScanner scanner,
			MovinRangedBeacon nearestRangedBeacon) {
		// Every beacon is accepted, and nearest-beacon changes are ignored, because only
		// didRangeBeacons feeds the analytics queue.
		return true;
	}

	@Override
	public void didChangeNearestBeacon(MovinBeaconScanner scanner,
			MovinRangedBeacon nearestRangedBeacon) {
	}

	@Override
	public void didRangeBeacons(MovinBeaconScanner scanner,
			List<MovinRangedBeacon> rangedBeacons) {
		if (!AnalyticsService.enabled ||
				rangedBeacons == null || rangedBeacons.size() == 0) {
			return;
		}
		
		// Takes the first beacon in list order that has a known proximity and a position, which is
		// not necessarily the nearest one. Its position still passes the addPosition throttle.
		MovinPositionedDataObject nearestBeacon = null;
		
		// find any beacon with real position data.
		for (MovinRangedBeacon b : rangedBeacons) {
			if (b.getProximity() != BeaconProximity.UNKNOWN && b.getBeacon() != null &&
					b.getBeacon().getPosition() != null) {
				nearestBeacon = b.getBeacon();
				break;
			}
		}
		
		if (nearestBeacon == null)	{
			return;
		}
		
		addPosition(nearestBeacon.getPosition());
	}
	
	@Override
	public void unknownLocation() {
	}
	
	@Override
	public void initializedPositioningEngine(boolean success, Exception error) {
	}
}
