/*
 * One-shot delayed restart scheduled by the quality check; when it fires it resets the scan start
 * time and starts the native scanner, but only if the scanner is still started.
 */
package com.dalrovex.scanner;

import com.dalrovex.utils.TimingProvider;

import java.util.TimerTask;

final class ScannerRestartTask extends TimerTask {

    final MovinBeaconScanner2 scanner;

    ScannerRestartTask(MovinBeaconScanner2 scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        if (scanner.started) {
            scanner.lastScanStartTime = TimingProvider.getInstance().getTime();
            scanner.nativeScanner.start();
        }
    }
}
