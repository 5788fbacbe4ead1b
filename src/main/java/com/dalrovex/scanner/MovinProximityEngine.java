/*
 * Turns buffered scan batches from a BufferedBeaconScanner into proximity-classified results and
 * forwards them to every registered listener. start and stop keep a listener list and run the
 * buffered scanner only while that list is non-empty. Each onGetData call first adds a placeholder
 * for beacons seen last time but missing now. It then assigns IMMEDIATE, NEAR, FAR or UNKNOWN from
 * distance, with hysteresis against the previous proximity, and replaces lastResults with this
 * batch.
 */
package com.dalrovex.scanner;

import android.content.Context;

import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MovinProximityEngine implements GetDataListener<List<MovinScanResult>> {
	private BufferedBeaconScanner bufferedScanner;
	private List<GetDataListener<List<MovinScanResult>>> listeners = new ArrayList<GetDataListener<List<MovinScanResult>>>();
	private static Logger logger = LoggerFactory.getLogger(MovinProximityEngine.class);
	/**
	 * Results of the previous batch by identifier; their proximity drives the hysteresis, and the
	 * map is cleared when the last listener stops.
	 */
	private Map<BeaconIdentifier, MovinScanResult> lastResults = new HashMap<BeaconIdentifier, MovinScanResult>();
	
	// When a beacon is close by
	private static float immediateThreshold = 1.0f;
	// Extra distance a beacon that was immediate may have before it stops being immediate
	private static float immediateHysteresis =  immediateThreshold * 0.5f;
	
	// When a beacon is in near range:
	private static float nearThreshold = 4.0f;
	// Extra distance a beacon that was near may have before it becomes far
	private static float nearHysteresis = nearThreshold * 0.5f;
	
	public MovinProximityEngine(Context context) throws Exception {
		bufferedScanner = new BufferedBeaconScanner(context);
		bufferedScanner.setListener(this);
	}
	
	/**
	 * The buffered scanner starts only when the first listener is added; duplicates are kept, so a
	 * listener added twice needs two stops.
	 */
	public void start(GetDataListener<List<MovinScanResult>> listener)
	{
		listeners.add(listener);
		if(listeners.size() == 1)
		{
			bufferedScanner.start();
		}
	}
	
	public void stop(GetDataListener<List<MovinScanResult>> listener)
	{
		listeners.remove(listener);
		if(listeners.size() == 0)
		{
			bufferedScanner.stop();
			synchronized (this) {
				lastResults.clear();
			}
		}
	}

	@Override
	public void onGetData(List<MovinScanResult> results, Exception error) {
		long currentTime = TimingProvider.getInstance().getTime();
		Set<BeaconIdentifier> seenBeaconIdentifiers = new HashSet<BeaconIdentifier>();
		// Create missing results:
		
		for(MovinScanResult result : results)
		{
			seenBeaconIdentifiers.add(result.getBeaconIdentifier());
		}
		
		synchronized (this) {
			for (Map.Entry<BeaconIdentifier,MovinScanResult> entry : lastResults.entrySet()) {
				MovinScanResult lastResult = entry.getValue();
				// Only beacons whose previous proximity was not UNKNOWN get a placeholder. It
				// copies the last result's metadata and is appended to the caller's own list, so
				// it goes through the proximity step below with the real results.
				if(lastResult.getProximity() != BeaconProximity.UNKNOWN && !seenBeaconIdentifiers.contains(entry.getKey())) {
					MovinScanResult createdResult = new MovinScanResult(
							lastResult.getBeaconIdentifier(), 0, lastResult.getTxPower(), -1, currentTime, lastResult.getAddress());
					createdResult.beaconCode = lastResult.getBeaconCode();
					createdResult.proximity = BeaconProximity.UNKNOWN;
					createdResult.hasManufacturerData = lastResult.hasManufacturerData();
					createdResult.batteryLevel = lastResult.getBatteryLevel();
					createdResult.firmwareVersion = lastResult.getFirmwareVersion();
					createdResult.manufacturer = lastResult.getManufacturer();					
					results.add(createdResult);
				}
			}
		}
		List<MovinScanResult> communicateResults = new ArrayList<MovinScanResult>();
		// Calculate proximity:
		Map<BeaconIdentifier, MovinScanResult> newResults = new HashMap<BeaconIdentifier, MovinScanResult>();
		for(MovinScanResult result : results) {
			BeaconProximity oldProximity = BeaconProximity.UNKNOWN;
			if(lastResults.containsKey(result.getBeaconIdentifier()))
				oldProximity = lastResults.get(result.getBeaconIdentifier()).getProximity();
			
			double distance = result.getDistance();
			BeaconProximity newProximity;
			// With thresholds 1.0 and 4.0, a beacon that was IMMEDIATE stays IMMEDIATE below 1.5,
			// so 1.2 gives IMMEDIATE, while 1.2 after NEAR or UNKNOWN gives NEAR. A beacon that
			// was NEAR stays NEAR below 6.0, so 5.0 gives NEAR, and FAR after anything else,
			// including IMMEDIATE.
			if(distance == -1) {
				newProximity = BeaconProximity.UNKNOWN;
			} else if(distance < immediateThreshold) {
				newProximity = BeaconProximity.IMMEDIATE;
			} else {
				if(distance < nearThreshold) {
					if(oldProximity == BeaconProximity.IMMEDIATE && distance < immediateThreshold + immediateHysteresis) {
						newProximity = BeaconProximity.IMMEDIATE;
					} else {
						newProximity = BeaconProximity.NEAR;
					}
				} else {
					if(oldProximity == BeaconProximity.NEAR && distance < nearThreshold + nearHysteresis) {
						newProximity = BeaconProximity.NEAR;
					} else {
						newProximity = BeaconProximity.FAR;
					}
				}
			}
			result.proximity = newProximity;
			communicateResults.add(result);
			newResults.put(result.getBeaconIdentifier(), result);
		}
		// Only this batch's results, placeholders included, become the history for the next call;
		// beacons absent from it fall back to an UNKNOWN previous proximity.
		lastResults = newResults;
		// Iterating a copy lets a listener call start or stop during notification without
		// disturbing this loop.
		for(GetDataListener<List<MovinScanResult>> listener : new ArrayList<GetDataListener<List<MovinScanResult>>>(listeners)) {
			listener.onGetData(communicateResults, null);
		}
		
	}
}
