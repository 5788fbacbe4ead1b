/*
 * Collects scan results from the scanner into per-beacon lists and, on a fixed timer, turns each
 * beacon's recent results into one averaged result for the listener. The scanner calls onGetData
 * for each result, while start schedules emitAveragedResults every interval through
 * TimingProvider; both methods are synchronized because they share resultsByBeacon. Only results
 * within bufferLength of the current time are averaged, and a scanner restart widens that window.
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
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class BufferedBeaconScanner implements GetDataListener<MovinScanResult> {
	private IBeaconScanner scanner;
	private TimerTask timerTask;
	private int bufferLength = 4000, interval = 1000;
	private HashMap<BeaconIdentifier, List<MovinScanResult>> resultsByBeacon;
	private GetDataListener<List<MovinScanResult>> listener;
	private static Logger logger = LoggerFactory.getLogger(BufferedBeaconScanner.class);

	public BufferedBeaconScanner(Context context) throws Exception {
		MovinBeaconScanner2 iBeaconScanner = new MovinBeaconScanner2(context);

		iBeaconScanner.restartListener = new GetDataListener<Void>() {

			@Override
			public void onGetData(Void data, Exception error) {
				// Logs only on the first restart, because afterwards bufferLength is no longer
				// 4000.
				if (bufferLength == 4000) {
					logger.debug("Bad scanner detected, use increased buffer length");
				}
				bufferLength = 8000;
			}
		};

	  scanner = iBeaconScanner;

		scanner.setBeaconListener(this);

		resultsByBeacon = new HashMap<>();
	}

	@Override
	public synchronized void onGetData(MovinScanResult data, Exception error) {
		BeaconIdentifier beaconIdentifier = data.getBeaconIdentifier();

		// A beacon's list is created the first time it is seen; pruning empties lists but never
		// removes them from the map.
		if (!resultsByBeacon.containsKey(beaconIdentifier)) {
			resultsByBeacon.put(beaconIdentifier, new ArrayList<MovinScanResult>());
		}
		resultsByBeacon.get(beaconIdentifier).add(data);

	}

	public void start() {
		scanner.start();

		// Start timer
		timerTask = new TimerTask() {
			@Override
			public void run() {
				emitAveragedResults();
			}
		};
		TimingProvider.getInstance().setInterval(interval, interval, timerTask);
	}

	public void stop() {
		scanner.stop();

		// Stop timer
		TimingProvider.getInstance().unsetTimerTask(timerTask);
	}

	public void setListener(GetDataListener<List<MovinScanResult>> listener) {
		this.listener = listener;
	}

	final synchronized void emitAveragedResults() {
		long timeNow = TimingProvider.getInstance().getTime();

		// Remove old results
		for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> pair : resultsByBeacon.entrySet()) {
			List<MovinScanResult> results = pair.getValue();

			// Walks backwards so removing index i does not shift the indices still to visit. With
			// timeNow 10000 and bufferLength 4000, a timestamp of 5999 is dropped and 6000 is
			// kept.
			for (int i = results.size() - 1; i >= 0; i--) {
				if (results.get(i).getTimestamp() + bufferLength < timeNow) {
					results.remove(i);
				}
			}
		}

		// Aggregate and emit results
		List<MovinScanResult> resultsAggregated = new ArrayList<>();
		for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> pair : resultsByBeacon.entrySet()) {
			// Beacons whose results were all pruned produce no aggregated result.
			if (pair.getValue().size() == 0) {
				continue;
			}

			int rssi = 0;
			byte txPower = 0;
			double distance = 0;
			String address = null, manufacturer = null, beaconCode = null, firmwareVersion = null;
			int batteryLevel = 0;

			for (MovinScanResult result : pair.getValue()) {
				rssi += result.getRssi();
				distance += result.getDistance();
				// txPower and address are not averaged; they come from the last result in the
				// list.
				txPower = result.getTxPower();
				address = result.getAddress();
				if (result.hasManufacturerData()) {
					beaconCode = result.getBeaconCode();
					firmwareVersion = result.getFirmwareVersion();
					batteryLevel = result.getBatteryLevel();
					manufacturer = result.getManufacturer();
				}
			}

			// The float cast avoids integer division: rssi values -70, -75 and -76 sum to -221,
			// giving -73.67, which rounds to -74.
			rssi = Math.round((float) rssi / pair.getValue().size());
			distance = distance / pair.getValue().size();

			MovinScanResult resultAggregated = new MovinScanResult(pair.getKey(), rssi, txPower, distance, timeNow, address);
			resultAggregated.scanResultCount = pair.getValue().size();

			// The manufacturer fields come from the last result in the list that had manufacturer
			// data.
			if (beaconCode != null) {
				resultAggregated.manufacturer = manufacturer;
				resultAggregated.beaconCode = beaconCode;
				resultAggregated.hasManufacturerData = true;
				resultAggregated.batteryLevel = batteryLevel;
				resultAggregated.firmwareVersion = firmwareVersion;
			}

			resultsAggregated.add(resultAggregated);
		}

		// The list is sent even when it is empty, as long as a listener has been set.
		if (listener != null) {
			listener.onGetData(resultsAggregated, null);
		}
	}
}
