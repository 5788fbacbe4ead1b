/*
 * Wraps the Lollipop BluetoothLeScanner API as a NativeIBeaconScanner. The constructor fixes
 * low-latency scan settings, with extra match options from Marshmallow on, and a manufacturer-data
 * filter. start acquires the scanner lazily and begins a scan with those settings, and stop ends
 * it. While started, results are copied into RawScanData and run through a ScanResultNotifier on
 * ThreadPoolHelper.scannerThreadPool, with no crash resolver. start and stop are synchronized with
 * each other, but onScanFailed, which the platform calls separately, also clears actuallyStarted.
 */
package com.dalrovex.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

@TargetApi(21)
public class LollipopBeaconScanner implements NativeIBeaconScanner {
	private BluetoothAdapter bluetoothAdapter;
	private boolean started;
	private long startedTimestamp;
	/**
	 * True after start unless the scanner could not be acquired, start threw, or onScanFailed has
	 * reported a failure since.
	 */
	private boolean actuallyStarted;
	
	private BluetoothLeScanner leScanner;
	private ScanSettings scanSettings;
	private List<ScanFilter> scanFilters;
	private static final Logger logger = LoggerFactory.getLogger(LollipopBeaconScanner.class);
	private GetDataListener<MovinScanResult> beaconListener;
	
	public LollipopBeaconScanner(BluetoothAdapter adapter) {
		this.bluetoothAdapter = adapter;
		
		// A report delay of 0 delivers each result as it arrives instead of in batches. The
		// callback-type, match-mode and match-count options are set only on API 23 and above,
		// where ScanSettings.Builder offers them.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			logger.debug("Creating Bluetooth scan settings for Marshmallow");
			scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
					.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
					.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
					.setReportDelay(0L)
					.build();
		}
		else
		{
			logger.debug("Creating Bluetooth scan settings for Lollipop");
			scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(0L)
					.build();
		}
					
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			ScanFilter.Builder builder = new ScanFilter.Builder();
			// Keeps only advertisements that carry manufacturer-specific data under company
			// identifier 76; the empty data array puts no constraint on the payload bytes.
			builder.setManufacturerData(76, new byte[] {});
			filters.add(builder.build());
			this.scanFilters = filters;
		} else {
			this.scanFilters = null;
		}
	}

	@Override
	public void setBeaconListener(GetDataListener<MovinScanResult> listener)
	{
		beaconListener = listener;
	}
	
	@Override
	public synchronized void  start() {
		if (started) {
			return;
		}
		
		started = true;
		actuallyStarted = true;
		startedTimestamp = TimingProvider.getInstance().getTime();
		
		logger.verbose("Starting LollipopBeaconScanner");
		try
		{
			// The scanner is cached after the first successful lookup and reused by later starts
			// and by stop.
			if (leScanner == null) {
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
			}
			if (leScanner != null) {
				leScanner.startScan(scanFilters, scanSettings, scanCallback);
			} else {
				// getBluetoothLeScanner returns null while Bluetooth is off, and leScanner stays
				// null, so the next start after a stop tries to acquire it again.
				logger.error("Could not start the BluetoothLeScanner, it could not be acquired (is bluetooth disabled?)");
				actuallyStarted = false;
			}
		}
		catch (Exception e)
		{
			logger.error("Error getting or starting LE scanner: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			actuallyStarted = false;
		}
	}

	/**
	 * Ignores the given filters and delegates to start(), which scans with the filter list built
	 * in the constructor.
	 */
	@Override
	public void start(List<ScanFilter> filters) {
		start();
	}
	
	@Override
	public synchronized void stop() {
		if (!started) {
			return;
		}
		
		started = false;
		
		logger.verbose("Stopping LollipopBeaconScanner");
		// A null scanner means no scan was started, so there is nothing to stop; started is
		// already false, so late callbacks are discarded.
		if (leScanner != null) {
			try
			{
				leScanner.stopScan(scanCallback);
			}
			catch (Exception e)
			{
				logger.error("Error stopping scan: {}", e.getLocalizedMessage());
				logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			}
		}
	}

	@Override
	public boolean getActuallyStartedState() {
		return actuallyStarted;
	}
	
	@Override
	public long getLastStartedTimestamp() {
		return startedTimestamp;
	}
	
	private ScanCallback scanCallback = new ScanCallback() {

		@Override
		public final void onScanResult(int callbackType, ScanResult scanResult) {
			
			if(!started)
			{
				logger.warn("LollipopBeaconScanner is not started, ignore bluetooth Le result");
				return;
			}
			
			if(ThreadPoolHelper.scannerThreadPool == null)
			{
				logger.error("Queue is null, cannot handle LeScan.");
				return;
			}
			// A result without a scan record has no advertisement bytes to parse, so it is dropped
			// before any work is queued.
			if (scanResult == null || scanResult.getScanRecord() == null) {
				return;
			}
			String bluetoothAddress = scanResult.getDevice().getAddress();
			byte[] scanRecord = scanResult.getScanRecord().getBytes();
			RawScanData data = new RawScanData(bluetoothAddress, scanResult.getRssi(), scanRecord);
			// null is passed where the KitKat scanner passes its BluetoothCrashResolver, since
			// this scanner has none.
			final ScanResultNotifier notifier = new ScanResultNotifier(data, null, beaconListener);
			try
			{
				ThreadPoolHelper.scannerThreadPool.execute(notifier);
			}
			catch(RejectedExecutionException ex)
			{
				logger.error("ScannerThreadPool rejected beacon consumer: {}", ex.getLocalizedMessage());
				logger.error("Stacktrace: {}", Log.getStackTraceString(ex));
			}
			catch(Exception e)
			{
				logger.error("Exception occurred while offering a BeaconConsumer to the scannerThreadPool: {}", e.getLocalizedMessage());
				logger.error("StackTrace: {}", Log.getStackTraceString(e));
			}
		}
		
		@Override
		public final void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
			// Cleared so getActuallyStartedState reports the failure; started stays true, so
			// start() will not retry until stop() is called.
			actuallyStarted = false;
			String message = null;
			switch(errorCode)
			{
				case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
				default:
					message = "SCAN_FAILED_ALREADY_STARTED";
					break;
				case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
					message = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
					break;
				case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
					message = "SCAN_FAILED_FEATURE_UNSUPPORTED";
					break;
				case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
					message = "SCAN_FAILED_INTERNAL_ERROR";
					break;
			}
			
			logger.error("Could not start scan, error code {}, message: {}", errorCode, message);
		}
	};

}
