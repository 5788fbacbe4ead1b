/*
 * Handles one raw scan: it first reports the device address to the crash resolver, even for data
 * that later fails to parse, then parses the data and passes any result to the listener while
 * holding the listener's lock.
 */
package com.dalrovex.scanner;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

class ScanResultNotifier implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(ScanResultNotifier.class);
    private RawScanData scanData;
    private BluetoothCrashResolver crashResolver;
    private final GetDataListener<MovinScanResult> listener;

    public ScanResultNotifier(RawScanData scanData, BluetoothCrashResolver crashResolver, GetDataListener<MovinScanResult> listener) {
        this.scanData = scanData;
        this.crashResolver = crashResolver;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (crashResolver != null) {
            crashResolver.notifyScannedDevice(scanData.address);
        }

        // Parsing is skipped when no listener is set; data that parses to null is dropped
        // silently.
        if (listener != null) {
            MovinScanResult scanResult = scanData.toScanResult();

            if (scanResult == null) {
                return;
            }

            // Locking on the listener keeps deliveries to one listener from overlapping when
            // notifiers run on several threads.
            synchronized (listener) {
                listener.onGetData(scanResult, null);
            }
        }
    }
}
