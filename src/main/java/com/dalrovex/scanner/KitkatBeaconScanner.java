/*
 * Wraps the pre-Lollipop BluetoothAdapter.startLeScan API as a NativeIBeaconScanner. start
 * registers scanCallback with the adapter and with a BluetoothCrashResolver, and stop unregisters
 * both. While the scanner is started, each advertisement the callback receives is wrapped in
 * RawScanData. It is then handed, with the crash resolver and the current beacon listener, to a
 * ScanResultNotifier that runs on ThreadPoolHelper.scannerThreadPool. The started flag keeps start
 * and stop from repeating, and it stops the callback from forwarding results after stop.
 */
package com.dalrovex.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.ThreadPoolHelper;
import com.dalrovex.utils.TimingProvider;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class KitkatBeaconScanner implements NativeIBeaconScanner {
	private static Logger logger = LoggerFactory.getLogger(KitkatBeaconScanner.class);
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * The constructor builds this with scanCallback, which is already set because field
	 * initializers, including scanCallback below, run before the constructor body.
	 */
	private BluetoothCrashResolver crashResolver;
	private boolean started = false;
	private long startedTimestamp;
	/**
	 * True only if the last start got true from startLeScan and did not throw; callers read it
	 * through getActuallyStartedState.
	 */
	private boolean actuallyStarted;
	
	private GetDataListener<MovinScanResult> beaconListener;

	public KitkatBeaconScanner(Context applicationContext,
			BluetoothAdapter adapter) {
		this.bluetoothAdapter = adapter;
		crashResolver = new BluetoothCrashResolver(applicationContext, scanCallback);
	}
	
	@Override
	public void start() {
		if (started) {
			return;
		}
		started = true;
		startedTimestamp = TimingProvider.getInstance().getTime();
		actuallyStarted = true;
		logger.verbose("Starting KitkatBeaconScanner");
		try
		{
			// started stays true even when this returns false or throws, so a later start()
			// returns at once; stop() must be called before a retry.
			actuallyStarted = bluetoothAdapter.startLeScan(scanCallback);
			if(!actuallyStarted)
			{
				logger.error("Could not start Le scan, it returned false. Bad state detected, should start again.");
			}
			crashResolver.start();
			crashResolver.setShouldRestartLeScan(true);
		}
		catch (Exception e)
		{
			logger.error("Error starting LE scan: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
			actuallyStarted = false;
		}
	}

	/**
	 * The filters are not applied here; the call goes to the no-argument start.
	 */
	@Override
	public void start(List<ScanFilter> filters) {
		start();
	}
	
	@Override
	public void stop() {
		if (!started) {
			return;
		}
		// started is cleared before unregistering, so callbacks still in flight are dropped by the
		// check in onLeScan.
		started = false;
		logger.verbose("Stopping KitkatBeaconScanner");
		crashResolver.stop();
		bluetoothAdapter.stopLeScan(scanCallback);
		crashResolver.setShouldRestartLeScan(false);
	}

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if(!started)
			{
				logger.warn("KitkatBeaconScanner is not started, ignore bluetooth Le result");
				return;
			}
			
			if(ThreadPoolHelper.scannerThreadPool == null)
			{
				logger.error("Queue is null, cannot handle LeScan.");
				return;
			}
			
			final RawScanData data = new RawScanData(device.getAddress(), rssi, scanRecord);
			final ScanResultNotifier notifier = new ScanResultNotifier(data, crashResolver, beaconListener);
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
	};

	@Override
	public void setBeaconListener(GetDataListener<MovinScanResult> listener)
	{
		beaconListener = listener;
	}
	
	@Override
	public boolean getActuallyStartedState() {
		return actuallyStarted;
	}

	@Override
	public long getLastStartedTimestamp() {
		return startedTimestamp;
	}

}
