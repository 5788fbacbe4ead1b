/*
 * Wraps a native iBeacon scanner chosen by SDK level, forwards each of its results to an outside
 * listener, and restarts the native scanner when the results look degraded. start registers a
 * Bluetooth state receiver and, if the adapter is on, starts the native scanner and a repeating
 * quality-check task; stop undoes both. Results arrive through onGetData and are kept per beacon
 * in beaconHistory, which the quality check reads and prunes; both sides lock on this instance.
 * Each restart is logged in restartTimes, so too many within a time window notify restartListener.
 */
package com.dalrovex.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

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

/**
 * Acts both as the native scanner's result listener and as the public scanner, so one instance
 * sits between native results and callers.
 */
class MovinBeaconScanner2 implements GetDataListener<MovinScanResult>, IBeaconScanner {

    private final Logger logger = LoggerFactory.getLogger(MovinBeaconScanner2.class);
    /**
     * Gets every result before it is recorded; when null, results are only recorded.
     */
    private GetDataListener<MovinScanResult> scanListener;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Time of the latest native start, which the no-results check measures from; package-visible
     * because ScannerRestartTask sets it.
     */
    long lastScanStartTime;
    private long lastRestartTime;
    private IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    /**
     * Results per beacon in arrival order, which the quality check relies on when it compares
     * consecutive timestamps. Keys stay until the whole map is cleared; pruning only empties the
     * lists.
     */
    private Map<BeaconIdentifier, List<MovinScanResult>> beaconHistory = new HashMap<>();
    /**
     * Null while no periodic check is scheduled; each scheduling site checks it first so a second
     * task is not added.
     */
    private TimerTask qualityCheckTask;
    private ScannerSettings settings = ScannerSettings.forDevice();
    /**
     * Package-visible, as is started, so ScannerRestartTask can restart scanning.
     */
    NativeIBeaconScanner nativeScanner;
    boolean started;
    /**
     * Called with (null, null) when restarts pile up within the overall-quality window; may be
     * null.
     */
    GetDataListener<Void> restartListener;

    /**
     * Times of recent restarts, trimmed to the checkOverallQualityTimespan window each time a
     * restart is added.
     */
    private List<Long> restartTimes = new ArrayList<>();

    /**
     * Follows adapter power while started: scanning stops when the adapter turns off and resumes
     * when it is on again, which is also how a start() made while Bluetooth was off begins
     * scanning.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(!started) return;
            // A missing extra yields ERROR, which matches no case; STATE_OFF and STATE_TURNING_ON
            // are ignored too.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    logger.debug("Bluetooth adapter is turning off, the scanner will be stopped, and started once the adapter goes back on.");

                    nativeScanner.stop();

                    synchronized (MovinBeaconScanner2.this) {
                        // Results from before the outage would show long gaps once scanning
                        // resumes and skew the next check, so history is dropped along with the
                        // check itself.
                        beaconHistory.clear();
                        if (qualityCheckTask != null) {
                            TimingProvider.getInstance().unsetTimerTask(qualityCheckTask);
                            qualityCheckTask = null;
                        }
                    }
                    break;

                case BluetoothAdapter.STATE_ON:
                    logger.debug("Bluetooth adapter is turned on, the scanner will go back on.");

                    // Reset before starting so the no-results window counts from this start, not
                    // from before the outage.
                    lastScanStartTime = TimingProvider.getInstance().getTime();
                    nativeScanner.start();

                    synchronized (MovinBeaconScanner2.this) {
                        beaconHistory.clear();

                        if (qualityCheckTask == null) {
                            qualityCheckTask = createQualityCheckTask();
                            TimingProvider.getInstance().setInterval(settings.checkQualityInterval, settings.checkQualityInterval, qualityCheckTask);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onGetData(MovinScanResult sr, Exception e) {
        if (scanListener != null) {
            scanListener.onGetData(sr,e);
        }

        synchronized (this) {
            if (!beaconHistory.containsKey(sr.getBeaconIdentifier())) {
                beaconHistory.put(sr.getBeaconIdentifier(), new ArrayList<MovinScanResult>());
            }
            beaconHistory.get(sr.getBeaconIdentifier()).add(sr);
        }
    }

    /**
     * Throws when the device has no Bluetooth adapter; otherwise it picks LollipopBeaconScanner on
     * Lollipop and later or KitkatBeaconScanner below, and routes its results into onGetData.
     */
    public MovinBeaconScanner2(Context context) throws Exception {
        this.context = context;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bm.getAdapter();

        // A device may not have a Bluetooth adapter.
        if (bluetoothAdapter == null) {
            logger.warn("Bluetooth LE not supported on this device.");
            throw new Exception("Bluetooth LE not supported on this device.");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nativeScanner = new LollipopBeaconScanner(bluetoothAdapter);
        } else {
            nativeScanner = new KitkatBeaconScanner(context, bluetoothAdapter);
        }

        nativeScanner.setBeaconListener(this);
    }

    /**
     * Each run classifies the beacons in history as good or bad, then restarts the native scanner
     * for the first of three causes that holds: a bad share at or above minBadPercentage, an empty
     * history after maxTimeNoResults since the last start, or the native scanner reporting it
     * never started. Last, it prunes old results.
     */
    private TimerTask createQualityCheckTask() {
        return new TimerTask() {
            @Override
            public void run() {

                // A run that fires after stop does nothing.
                if (!started) {
                    return;
                }
                synchronized (MovinBeaconScanner2.this) {
                    logger.verbose("Checking the scanner quality.");

                    long now = TimingProvider.getInstance().getTime();

                    boolean hasBeaconInHistory = false;

                    // How many beacons were assessed and how many of them were bad
                    int scanResultCount = 0, badScanResultCount = 0;

                    for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> entry : beaconHistory.entrySet()) {
                        // Lists emptied by pruning are skipped, so a beacon seen only long ago
                        // counts neither as seen nor as bad.
                        if (entry.getValue() == null || entry.getValue().size() == 0) {

                            continue;
                        }

                        hasBeaconInHistory = true;

                        // A beacon is bad if a scan with at least the minimum signal strength is
                        // followed by a gap of at least MAX_TIME_BETWEEN_SCANS, either until the
                        // next scan or until now. Beacons without any strong enough scan are not
                        // counted.

                        int currentCount = entry.getValue().size();

                        // The labeled block lets each verdict break out once, so a beacon is
                        // counted at most once. Example with maxTimeBetweenScans 1500 and
                        // minSignalStrength -95: timestamps 0, 500 and 2200, all at -80, leave a
                        // 1700 gap after 500, so the beacon is bad; a lone result at -100 is never
                        // counted.
                        stdCheck:
                        {
                            // A lone result that is both old and strong is bad; any other lone
                            // result falls through, where the loop does nothing and the
                            // newest-result check below decides.
                            if (currentCount == 1) {
                                if (now - entry.getValue().get(currentCount - 1).getTimestamp() >= settings.maxTimeBetweenScans
                                        && entry.getValue().get(currentCount - 1).getRssi() >= settings.minSignalStrength) {
                                    scanResultCount++;
                                    badScanResultCount++;
                                    break stdCheck;
                                }
                            }

                            boolean hasReliableOne = false;
                            boolean isBadBeacon = false;
                            // Only the earlier scan of each pair must be strong enough; a weak
                            // scan followed by a long gap is not held against the beacon.
                            for (int i = 1; i < entry.getValue().size(); ++i) {
                                MovinScanResult prev = entry.getValue().get(i - 1), cur = entry.getValue().get(i);

                                if (prev.getRssi() >= settings.minSignalStrength) {
                                    hasReliableOne = true;
                                    if (cur.getTimestamp() - prev.getTimestamp() >= settings.maxTimeBetweenScans) {
                                        isBadBeacon = true;
                                        scanResultCount++;
                                        badScanResultCount++;
                                        break stdCheck;
                                    }
                                }
                            }

                            // The newest result is compared with now, which catches a beacon that
                            // has gone quiet since its last scan.
                            final MovinScanResult prevResult = entry.getValue().get(currentCount - 1);
                            if (prevResult.getRssi() >= settings.minSignalStrength) {
                                hasReliableOne = true;
                                if (now - prevResult.getTimestamp() >= settings.maxTimeBetweenScans) {
                                    isBadBeacon = true;
                                    scanResultCount++;
                                    badScanResultCount++;
                                    break stdCheck;
                                }
                            }

                            // A beacon with a strong enough scan and no long gap counts as good
                            if (hasReliableOne && !isBadBeacon) {
                                scanResultCount++;
                            }
                        }
                    }

                    // Stays 0 when no beacon was counted, so a history of only weak scans never
                    // triggers the bad-share restart. Example: 3 bad of 4 counted gives 0.75, at
                    // or above the default 0.7.
                    float percentageBad = 0f;
                    if (scanResultCount > 0) {
                        percentageBad = (float) badScanResultCount / scanResultCount;
                    }

                    // Measured from the last native start, not from lastRestartTime.
                    long actualScanTime = now - lastScanStartTime;

                    // If the overall quality is very low, then we restart the native scanner
                    if (percentageBad >= settings.minBadPercentage) {
                        logger.verbose("Restart scan because the scanner has a poor quality: {}% is bad", percentageBad * 100);

                        // The new restart is added, then entries older than
                        // checkOverallQualityTimespan are removed and the rest counted. With
                        // defaults 20000 and 6, the sixth restart within 20000 notifies
                        // restartListener; the restart itself still goes ahead.
                        final long stdCheck = TimingProvider.getInstance().getTime();
                        restartTimes.add(TimingProvider.getInstance().getTime());
                        int retentionTimes = 0;

                        // Walks backwards so a removal does not shift indexes still to be visited.
                        for (int i = restartTimes.size() - 1; i >= 0; --i) {
                            if (stdCheck - restartTimes.get(i) > settings.checkOverallQualityTimespan) {
                                restartTimes.remove(i);
                            } else {
                                retentionTimes++;
                            }
                        }

                        if (retentionTimes >= settings.checkOverallQualityMaxRestartThreshold) {
                            if (restartListener != null) {
                                restartListener.onGetData(null, null);
                            }
                        }

                        nativeScanner.stop();

                        lastRestartTime = TimingProvider.getInstance().getTime();

                        // A positive restartScanDuration, 200 by default, leaves that gap before
                        // ScannerRestartTask starts again; zero, used up to Lollipop MR1, restarts
                        // within this run if still started. History is not cleared on a restart.
                        if (settings.restartScanDuration > 0) {
                            // Restart the scanner after a specified amount of time
                            TimingProvider.getInstance().setTimeout(settings.restartScanDuration, new ScannerRestartTask(MovinBeaconScanner2.this));
                        } else if (started) {
                            // Restart the scanner as soon as possible
                            lastScanStartTime = TimingProvider.getInstance().getTime();
                            nativeScanner.start();
                        }

                    } else if (!hasBeaconInHistory && actualScanTime >= settings.maxTimeNoResults) {
                        // Same restart sequence as above, for a scanner that has seen no beacon
                        // since it started.
                        logger.verbose("Doesnt have any beacons in the beacon history and it has already been {} time since last restart (exceeds MAX_TIME_NO_RESULTS of {}). Restarting.", actualScanTime, settings.maxTimeNoResults);

                        final long stdCheck = TimingProvider.getInstance().getTime();
                        restartTimes.add(TimingProvider.getInstance().getTime());
                        int retentionTimes = 0;

                        for (int i = restartTimes.size() - 1; i >= 0; --i) {
                            if (stdCheck - restartTimes.get(i) > settings.checkOverallQualityTimespan) {
                                restartTimes.remove(i);
                            } else {
                                retentionTimes++;
                            }
                        }

                        if (retentionTimes >= settings.checkOverallQualityMaxRestartThreshold) {
                            if (restartListener != null) {
                                restartListener.onGetData(null, null);
                            }
                        }

                        nativeScanner.stop();

                        lastRestartTime = TimingProvider.getInstance().getTime();

                        if (settings.restartScanDuration > 0) {
                            // Restart the scanner after a specified amount of time
                            TimingProvider.getInstance().setTimeout(settings.restartScanDuration, new ScannerRestartTask(MovinBeaconScanner2.this));
                        } else if (started) {
                            // Restart the scanner as soon as possible
                            lastScanStartTime = TimingProvider.getInstance().getTime();
                            nativeScanner.start();
                        }
                    } else if (!nativeScanner.getActuallyStartedState()) {
                        logger.warn("Scanner did not actually start, restarting scanner");

                        final long stdCheck = TimingProvider.getInstance().getTime();
                        restartTimes.add(TimingProvider.getInstance().getTime());
                        int retentionTimes = 0;

                        for (int i = restartTimes.size() - 1; i >= 0; --i) {
                            if (stdCheck - restartTimes.get(i) > settings.checkOverallQualityTimespan) {
                                restartTimes.remove(i);
                            } else {
                                retentionTimes++;
                            }
                        }

                        if (retentionTimes >= settings.checkOverallQualityMaxRestartThreshold) {
                            if (restartListener != null) {
                                restartListener.onGetData(null, null);
                            }
                        }

                        nativeScanner.stop();

                        lastRestartTime = TimingProvider.getInstance().getTime();

                        if (settings.restartScanDuration > 0) {
                            // Restart the scanner after a specified amount of time
                            TimingProvider.getInstance().setTimeout(settings.restartScanDuration, new ScannerRestartTask(MovinBeaconScanner2.this));
                        } else if (started) {
                            // Restart the scanner as soon as possible
                            lastScanStartTime = TimingProvider.getInstance().getTime();
                            nativeScanner.start();
                        }
                    } else {
                        // No restart, but history is still pruned below.
                        logger.verbose("Scanner has good quality: {}% is bad", percentageBad * 100);
                    }

                    // Remove scan results that are older than the maximum scan age

                    for (Map.Entry<BeaconIdentifier, List<MovinScanResult>> entry : beaconHistory.entrySet()) {
                        if (entry.getValue() == null) {

                            continue;
                        }

                        // Removes results at least maxScanAge old, 6000 by default, walking
                        // backwards. Since this exceeds maxTimeBetweenScans, a gap is still
                        // visible before its scans are pruned; emptied lists stay in the map.
                        for (int i = entry.getValue().size() - 1; i >= 0; --i) {
                            if (now - entry.getValue().get(i).getTimestamp() >= settings.maxScanAge) {
                                entry.getValue().remove(i);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void setBeaconListener(GetDataListener<MovinScanResult> scanListener) {
        // Replaces any earlier listener; null stops forwarding while results are still recorded.
        this.scanListener = scanListener;
    }

    @Override
    public void start() {
        synchronized (this) {
            if (started) {
                return;
            }

            started = true;
            beaconHistory.clear();

            // Registered before the enabled check so an adapter that turns on later still starts
            // scanning.
            context.registerReceiver(stateReceiver, stateFilter);
            if (bluetoothAdapter.isEnabled()) {
                lastScanStartTime = TimingProvider.getInstance().getTime();

                nativeScanner.start();

                synchronized (this) {
                    if (qualityCheckTask == null) {
                        qualityCheckTask = createQualityCheckTask();
                        TimingProvider.getInstance().setInterval(settings.checkQualityInterval, settings.checkQualityInterval, qualityCheckTask);
                    }
                }


            }
        }
    }

    @Override
    public void start(List<ScanFilter> list) {
        start();
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }

        started = false;
        try {
            // A failed unregister is logged and teardown continues.
            context.unregisterReceiver(stateReceiver);
        } catch (Exception ex) {
            logger.error("Error unregister bluetooth state receiver: {}", ex.getLocalizedMessage());
            logger.debug("Stacktrace: {}", Log.getStackTraceString(ex));
        }

        nativeScanner.stop();

        if (qualityCheckTask != null) {
            TimingProvider.getInstance().unsetTimerTask(qualityCheckTask);
            qualityCheckTask = null;
        }
    }
}
