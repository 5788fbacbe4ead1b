package com.dalrovex.scanner;

import android.bluetooth.le.ScanFilter;

import com.dalrovex.maps.GetDataListener;

import java.util.List;

/**
 * A scanner that hands every parsed beacon advertisement to its listener.
 */
interface IBeaconScanner {
    void setBeaconListener(GetDataListener<MovinScanResult> listener);

    void start();

    void start(List<ScanFilter> filters);

    void stop();
}
