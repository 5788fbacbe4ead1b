/*
 * Turns ranged results from a MovinProximityEngine into MovinRangedBeacon lists for registered
 * listeners, matching each result against the beacon data downloaded for added maps. Ordinary
 * listeners are counted: the first start(listener) starts the engine with this object as its data
 * listener, and removing the last one stops it through onStop. Silent listeners get the same
 * callbacks but never start or stop the engine. Each batch in onGetData is sorted nearest first,
 * matched to known beacons, checked per listener for a change of nearest beacon, then broadcast.
 * Identifiers of shuffled beacons are collected while ranging and posted over WiFi when scanning
 * stops.
 */
package com.dalrovex.scanner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinBeacon;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

public class MovinBeaconScanner
		implements APIRequestDelegate, GetDataListener<List<MovinScanResult>>
{
	private Context context;
	/**
	 * Maps in the order they were added; a map's beacons take part in matching only once its
	 * download has completed and been stored in beaconsByMapId.
	 */
	List<MovinMap> maps;
	/**
	 * Map id to that map's beacons keyed by identifier, filled asynchronously by addMap and
	 * cleared per map by removeMap.
	 */
	Map<String, Map<BeaconIdentifier, MovinBeacon>> beaconsByMapId;

	private List<MovinBeaconScannerListener> listeners;
	private List<MovinBeaconScannerListener> silentListeners;
	/**
	 * The last nearest beacon reported to each listener through didChangeNearestBeacon; no entry
	 * means none has been reported yet or the last report was null.
	 */
	private Map<MovinBeaconScannerListener, MovinRangedBeacon> nearestBeaconByListener;
	private boolean started;
	private APIRequest apiRequest;
	/**
	 * Maps a shuffled beacon's configured identifier to the identifier last seen for it in scan
	 * results; each beacon has one entry, overwritten on every ranging.
	 */
	private Map<BeaconIdentifier, BeaconIdentifier> shuffledBeaconIds;

	private MovinProximityEngine proximityEngine;
	
	static Logger logger = LoggerFactory.getLogger(MovinBeaconScanner.class);
	
	public MovinBeaconScanner(MovinProximityEngine proximityEngine, Context context)
	{
		this.proximityEngine = proximityEngine;
		this.context = context;
		maps = new ArrayList<MovinMap>();
		beaconsByMapId = new HashMap<String, Map<BeaconIdentifier, MovinBeacon>>();
		listeners = new CopyOnWriteArrayList<MovinBeaconScannerListener>();
		silentListeners = new CopyOnWriteArrayList<MovinBeaconScannerListener>();
		nearestBeaconByListener = new HashMap<MovinBeaconScannerListener, MovinRangedBeacon>();
		shuffledBeaconIds = new HashMap<BeaconIdentifier, BeaconIdentifier>();
		apiRequest = new APIRequest(MovinCacheProtocol.doNotCache(), this);
	}

	public synchronized void addMap(final MovinMap map, final SuccessListener successListener)
	{
		// A map that is already added still gets an answer for its listener: while its beacon data
		// is downloading the answer waits for getBeacons, otherwise success is reported at once.
		if (maps.contains(map))
		{
			logger.debug("Cannot add map with ID: {} because it is already added", map.getId());
			
			if(successListener != null)
			{
				if(map.isDownloadingBeaconData())
				{
					map.getBeacons(new GetDataListener<List<MovinBeacon>>()
					{
						@Override
						public void onGetData(List<MovinBeacon> data, Exception error)
						{
							if(error != null)
							{
								successListener.onResult(false, error);
							}
							else
							{
								successListener.onResult(true, null);
							}
						}
					});
				}
				else
				{
					successListener.onResult(true, null);
				}
			}
			return;
		}
		
		maps.add(map);
		map.getBeacons(new GetDataListener<List<MovinBeacon>>()
		{
			@Override
			public void onGetData(List<MovinBeacon> beacons, Exception error)
			{
				// A failed download with null beacons still stores an empty map for the id, so the
				// map is present but matches no results.
				Map<BeaconIdentifier, MovinBeacon> beaconMap = new HashMap<BeaconIdentifier, MovinBeacon>();
				if (beacons != null)
				{
					for (MovinBeacon beacon : beacons)
					{
						beaconMap.put(beacon.getIdentifier(), beacon);
					}
				}
				// A map removed during the download stays removed.
				if (maps.contains(map))
				{
					beaconsByMapId.put(map.getId(), beaconMap);
				}

				if(successListener != null)
				{
					if (error != null)
					{
						successListener.onResult(false, error);
					}
					else
					{
						successListener.onResult(true, null);
					}
				}
			}
		});
	}

	public void removeMap(MovinMap map)
	{
		if (!maps.contains(map))
		{
			logger.debug("Cannot remove map with ID: {} because it is not currently added", map.getId());
			return;
		}

		// The beacon data is dropped right away, so the next ranging batch no longer matches this
		// map's beacons.
		maps.remove(map);
		beaconsByMapId.remove(map.getId());
	}

	public boolean containsMap(MovinMap map)
	{
		return maps.contains(map);
	}

	public List<MovinMap> getMaps()
	{
		// Returns the live list, not a copy, so callers see later additions and removals.
		return maps;
	}

	public boolean started()
	{
		return started;
	}

	/**
	 * True only while this listener is registered through start; silent listeners are not counted.
	 */
	public boolean started(MovinBeaconScannerListener listener)
	{
		boolean started = false;
		synchronized (this)
		{
			started = listeners != null && listeners.contains(listener);
		}

		return started;
	}

	public void start(MovinBeaconScannerListener listener)
	{
		synchronized (this)
		{
			if (listener == null || listeners.contains(listener))
			{
				logger.debug("Could not start with the given listener because the listener is already added, or no listener was provided");
				return;
			}

			listeners.add(listener);

			// Only the first listener starts the proximity engine; later listeners just join the
			// list that onGetData notifies.
			if (listeners.size() == 1)
			{
				logger.debug("Start MovinBeaconScanner.");
				
				if (started)
				{
					logger.debug("Could not start MovinBeaconScanner because it is already started");
					return;
				}

				started = true;
				proximityEngine.start(this);
			}
		}
	}

	public void stop(MovinBeaconScannerListener listener)
	{
		synchronized (this)
		{
			if (listener == null || (!listeners.contains(listener)))
			{
				logger.debug("Could not stop with the given listener, because the listener is not added, or no listener was provided");
				return;
			}

			listeners.remove(listener);
			nearestBeaconByListener.remove(listener);

			// Removing the last ordinary listener stops scanning even if silent listeners remain.
			if (listeners.size() == 0)
			{
				onStop();
			}
		}
	}
	
	/**
	 * Silent listeners are notified only while at least one ordinary listener keeps the engine
	 * running.
	 */
	public void addSilentListener(MovinBeaconScannerListener listener)
	{
		synchronized (this)
		{
			if (!silentListeners.contains(listener))
			{
				silentListeners.add(listener);
			}
		}
	}

	public void removeSilentListener(MovinBeaconScannerListener listener)
	{
		synchronized (this)
		{
			silentListeners.remove(listener);
			nearestBeaconByListener.remove(listener);
		}
	}
	
	public void onStop()
	{
		logger.debug("Stop the MovinBeaconScanner");
		if (!started)
		{
			logger.debug("Cannot stop the MovinBeaconScanner because it is already stopped");
			return;
		}

		// Cleared before the upload checks, so an early return below still leaves the scanner
		// stopped.
		started = false;
		proximityEngine.stop(this);
		
		try
		{
			// The shuffled identifiers are posted only when the active network is WiFi; without a
			// ConnectivityManager, an active network or WiFi, the method returns without
			// uploading.
			if (shuffledBeaconIds.size() != 0)
			{
				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connManager == null)
				{
					logger.verbose("ConnectivityManager cannot be acquired, do not sync shuffled beacons");
					return;
				}
	
				NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
				if (activeNetwork == null)
				{
					logger.verbose("No active network is established, do not sync shuffled beacons");
					return;
				}
	
				if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
				{
					logger.verbose("The device is not connected over WiFi, do not sync shuffled beacons");
					return;
				}
	
				String url = UrlFactory.updateShuffledIdsUrl();
				String postData = UrlFactory.updateShuffledIdsPostData(shuffledBeaconIds);
	
				logger.debug("Upload shuffled beacons url: {}", url);
				logger.debug("Upload shuffled beacons postData: \r\n{}", postData);
	
				apiRequest.request(url, postData, null, null);
			}
		}
		catch (JSONException e)
		{
			logger.error("JSONException, could not upload shuffled beacons: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
		}
	}

	// Beacons have been ranged!
	@Override
	public synchronized void onGetData(List<MovinScanResult> results, Exception error)
	{
		logger.verbose("Ranged {} beacons", results.size());
		// Sorts nearest first with negative distances last, so distances 3.0, -1 and 0.5 become
		// 0.5, 3.0, -1 and the first acceptable beacon in updateNearestBeacons is the closest.
		Collections.sort(results, new ScanResultComparator());

		List<MovinRangedBeacon> rangedBeacons = new ArrayList<MovinRangedBeacon>();
		
		for (MovinScanResult result : results)
		{
			// A result that matches no known beacon is still passed on, with a null beacon.
			MovinBeacon beacon = findBeacon(result);
			MovinRangedBeacon rangedBeacon = new MovinRangedBeacon(beacon, result.getDistance(), result.getRssi(), result.getProximity(), result.getBeaconIdentifier(), result);
			rangedBeacons.add(rangedBeacon);
			
			if(beacon != null && beacon.isShuffled() && beacon.getIdentifier() != null)
			{
				shuffledBeaconIds.put(beacon.getIdentifier(), result.getBeaconIdentifier());
			}
		}

		// Nearest-beacon changes are sent before didRangeBeacons, so a listener already knows its
		// new nearest beacon when it gets the full list.
		updateNearestBeacons(rangedBeacons, listeners);
		updateNearestBeacons(rangedBeacons, silentListeners);

		for (MovinBeaconScannerListener listener : listeners)
		{
			listener.didRangeBeacons(this, rangedBeacons);
		}
		for (MovinBeaconScannerListener listener : silentListeners)
		{
			listener.didRangeBeacons(this, rangedBeacons);
		}
	}

	/**
	 * For each listener, picks the first beacon in sorted order that the listener accepts, and
	 * notifies only when that beacon differs from the one stored last time.
	 */
	private void updateNearestBeacons(List<MovinRangedBeacon> sortedBeacons, List<MovinBeaconScannerListener> listeners)
	{
		for (MovinBeaconScannerListener listener : listeners)
		{
			MovinRangedBeacon nearestBeacon = null;

			for (MovinRangedBeacon beacon : sortedBeacons)
			{
				if (listener.isValidNearestBeacon(this, beacon))
				{
					nearestBeacon = beacon;
					break;
				}
			}

			if (nearestBeacon != null && (nearestBeacon.getDistance() == -1))
			{
				nearestBeacon = null;
			}

			MovinRangedBeacon lastNearestBeacon = nearestBeaconByListener.get(listener);
			// For example, if A was last reported and this batch yields B,
			// didChangeNearestBeacon(B) is called and B is stored. If B comes again, there is no
			// call. If no acceptable beacon with a distance remains, null is reported and the
			// entry removed.
			boolean doNotifyListener = ((nearestBeacon == null && lastNearestBeacon != null)
					|| (nearestBeacon != null && lastNearestBeacon == null) || ((nearestBeacon != null || lastNearestBeacon != null) && !nearestBeacon
					.getBeaconIdentifier().equals(lastNearestBeacon.getBeaconIdentifier())));

			if (doNotifyListener)
			{
				listener.didChangeNearestBeacon(this, nearestBeacon);

				if(nearestBeacon == null)
				{
					nearestBeaconByListener.remove(listener);
				}
				else
				{
					nearestBeaconByListener.put(listener, nearestBeacon);
				}
			}
		}
	}

	/**
	 * Returns the beacon from the first map holding this identifier; if two maps share an
	 * identifier, HashMap iteration order decides which wins, and null means no added map knows
	 * it.
	 */
	private MovinBeacon findBeacon(MovinScanResult result)
	{
		MovinBeacon beacon = null;

		for (Map.Entry<String, Map<BeaconIdentifier, MovinBeacon>> mapIdToBeacons : beaconsByMapId.entrySet())
		{
			if (mapIdToBeacons.getValue().containsKey(result.getBeaconIdentifier()))
			{
				beacon = mapIdToBeacons.getValue().get(result.getBeaconIdentifier());
				break;
			}
		}

		return beacon;
	}

	private final class ScanResultComparator implements Comparator<MovinScanResult>
	{
		@Override
		public final int compare(MovinScanResult scanResult1, MovinScanResult scanResult2)
		{

			// Negative distances sort after all non-negative ones; two negatives compare by value
			// like any others.
			if (scanResult1.getDistance() < 0 && scanResult2.getDistance() >= 0)
			{
				return 1;
			}
			if (scanResult2.getDistance() < 0 && scanResult1.getDistance() >= 0)
			{
				return -1;
			}
			if (scanResult1.getDistance() < scanResult2.getDistance())
			{
				return -1;
			}
			if (scanResult1.getDistance() > scanResult2.getDistance())
			{
				return 1;
			}

			return 0;
		}
	}

	// POST Delegates
	@Override
	public boolean receivedResponse(Object response, boolean served, APIRequest apiRequest, Object requestIdentifier)
	{
		logger.debug("Beacon scanner request response: {}", response);
		return false;
	}

	@Override
	public void receivedException(APIRequestException e, APIRequest apiRequest, Object requestIdentifier)
	{
		logger.debug("Beacon scanner request error: {}", e.getLocalizedMessage());
	}
}
