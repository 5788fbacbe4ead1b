package com.dalrovex.scanner;

/**
 * A scanner on one of Android's Bluetooth LE APIs.
 */
interface NativeIBeaconScanner extends IBeaconScanner {
    boolean getActuallyStartedState();

    long getLastStartedTimestamp();
}
