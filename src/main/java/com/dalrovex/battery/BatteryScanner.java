package com.dalrovex.battery;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.scanner.MovinBeaconScanner;
import com.dalrovex.scanner.MovinBeaconScannerListener;
import com.dalrovex.scanner.MovinRangedBeacon;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Collects the battery levels of nearby beacons and periodically uploads them
 * 
 */
public class BatteryScanner implements APIRequestDelegate, MovinBeaconScannerListener {
	private MovinBeaconScanner scanner;
	private static BatteryScanner instance = null;
	private static final Logger logger = LoggerFactory.getLogger(BatteryScanner.class);
	/**
	 * A concurrent map lets ranging callbacks add entries while a flush or the error handler
	 * iterates over it.
	 */
	private ConcurrentHashMap<BeaconIdentifier, Integer> batteryLevels = new ConcurrentHashMap<BeaconIdentifier, Integer>();
	private APIRequest uploadRequest;
	private TimerTask reportTask;

	//
	// Setup
	//
	private BatteryScanner(MovinBeaconScanner scanner){
		this.scanner = scanner;
		this.scanner.addSilentListener(this);
		this.uploadRequest = new APIRequest(MovinCacheProtocol.doNotCache().withTimeout(10), this);
		this.reportTask = new TimerTask() {
			public final void run() {
				flushBatteryLevels();
			}
		};
		
		// In 20 seconds report the stored battery levels and frequently
		// after that every minute
		TimingProvider.getInstance().setInterval(20*1000, 60*1000, this.reportTask);
	}

	public static void _initialize(MovinBeaconScanner scanner){
		instance = new BatteryScanner(scanner);
	}

	public void _deinitialize(){
		this.scanner.removeSilentListener(this);
		this.scanner = null;
		TimingProvider.getInstance().unsetTimerTask(this.reportTask);
		// Flushes after the timer task is removed, so collected levels get one last upload
		// attempt.
		flushBatteryLevels();

		// remove the instance so we don't have
		// any multiple instances
		instance = null;
	}
	
	public static BatteryScanner _instanceAlways(){
		return instance;
	}
	
	//
	// Upload data to server
	//
	private synchronized void flushBatteryLevels(){
		// Only one upload runs at a time, and nothing is sent when no levels have been collected.
		if (this.uploadRequest.getRequestsInProgress() != 0 || this.batteryLevels.size() == 0){
			return;
		}

		try {
			String postData = UrlFactory.setBatteryLevelsPostData(this.batteryLevels);
			this.uploadRequest.request(
					UrlFactory.setBatteryLevelsUrl(),
					postData, 
					null,
					new ArrayList<>(this.batteryLevels.keySet()));
		} catch (JSONException e) {
			logger.error("JSONException creating postData for battery update: {}", e.getLocalizedMessage());
		}
	}
	
	//
	// Listeners
	//
	
	// The beacon scanner found beacons in range
	@Override
	public void didRangeBeacons(MovinBeaconScanner scanner, List<MovinRangedBeacon> rangedBeacons) {
		for (MovinRangedBeacon b : rangedBeacons){
			// only save battery if received via manufacturer data
			if (!b.getRawScanResult().hasManufacturerData()){
				continue;
			}
			
			// check battery level and store it if we haven't recorded it
			// before for this beacon
			int batteryLevel = b.getRawScanResult().getBatteryLevel();
			BeaconIdentifier identifier = b.getBeaconIdentifier();					
			// Prefers the identifier of the matched beacon, falling back to the one read from the
			// scan result.
			if (b.getBeacon() != null && b.getBeacon().getIdentifier() != null){
				// if available, use the correct identifier from the beacon
				identifier = b.getBeacon().getIdentifier();				
			}
			
			// Only the first reading per beacon is kept until a successful upload removes it.
			// Later readings of the same beacon are ignored.
			if (!this.batteryLevels.containsKey(identifier)){
				this.batteryLevels.put(identifier, batteryLevel);
			}
		}
	}
	
	@Override
	public boolean isValidNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon nearestRangedBeacon) {
		return true;
	}

	@Override
	public void didChangeNearestBeacon(MovinBeaconScanner scanner, MovinRangedBeacon nearestRangedBeacon) {
	}

	@Override
	public boolean receivedResponse(Object data, boolean cache, APIRequest request, Object extra) {
		// clear the levels that the server received; levels ranged during the upload stay
		this.batteryLevels.keySet().removeAll((List<?>) extra);
		return false;
	}

	@Override
	public void receivedException(APIRequestException error, APIRequest request, Object callerArgument) {
		// The levels stay in the map and are sent again on the next timer run.
		logger.debug("Failed to upload battery levels to the server: {}", error.getLocalizedMessage());
		logger.verbose("Printing unsaved battery levels: ");
		
		// Print the battery levels that were not uploaded
		for(Map.Entry<BeaconIdentifier, Integer> batteryLevel : this.batteryLevels.entrySet()){
			logger.verbose("{} with a battery level of {}%", batteryLevel.getKey().toString(), batteryLevel.getValue());
		}
	}
}
