/*
 * Tuning values for the scanner's quality check, created only through forDevice, which starts from
 * the defaults below and adjusts them by Android SDK level.
 */
package com.dalrovex.scanner;

import android.os.Build;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

class ScannerSettings {

    private static final Logger logger = LoggerFactory.getLogger(ScannerSettings.class);

    /**
     * These defaults hold unchanged only on SDK 23; gaps and ages are compared with differences of
     * TimingProvider time, and signal strength with RSSI.
     */
    int maxTimeBetweenScans = 1500;
    float minSignalStrength = -95;
    float minBadPercentage = 0.7f;
    int maxScanAge = 1000 * 6;
    int restartScanDuration = 200;

    int checkQualityInterval = 1500;
    int checkOverallQualityTimespan = 20000;
    int checkOverallQualityMaxRestartThreshold = 6;

    // Time without any scan results after which the scanner is restarted.
    int maxTimeNoResults = 1000 * 9;

    private ScannerSettings() {
    }

    @Override
    public String toString() {
        return "ScannerSettings{" +
                "MAX_TIME_BETWEEN_SCANS=" + maxTimeBetweenScans +
                ", MIN_SIGNAL_STRENGTH=" + minSignalStrength +
                ", MIN_BAD_PERCENTAGE=" + minBadPercentage +
                ", MAX_SCAN_AGE=" + maxScanAge +
                ", RESTART_SCAN_DURATION=" + restartScanDuration +
                ", CHECK_QUALITY_INTERVAL=" + checkQualityInterval +
                ", CHECK_OVERALL_QUALITY_TIMESPAN=" + checkOverallQualityTimespan +
                ", CHECK_OVERALL_QUALITY_MAX_RESTART_THRESHOLD=" + checkOverallQualityMaxRestartThreshold +
                '}';
    }

    /**
     * Computes the scanner settings for the current device that this program is running on.
     */

    public static ScannerSettings forDevice() {
        ScannerSettings settings = new ScannerSettings();

        final int buildVersion = Build.VERSION.SDK_INT;

        // Up to Lollipop MR1, the bad-share threshold rises above 1, checks run every 1000,
        // restarts happen with no delay, and scans below -85 no longer count as strong enough.
        if (buildVersion <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            settings.minBadPercentage = 1.35f;
            settings.checkQualityInterval = 1000;
            settings.restartScanDuration = 0;
            settings.minSignalStrength = -85f;
        }

        // From Nougat on, checks run every 6000 with the same -85 signal floor, and the no-results
        // limit drops to 5900.
        if (buildVersion >= Build.VERSION_CODES.N) {

            settings.checkQualityInterval = 6000;
            settings.minSignalStrength = -85f;
            settings.maxTimeNoResults = 5900;

        }
        logger.debug("Device with version {} gets scanSettings: {}", buildVersion, settings.toString());

        return settings;
    }
}
