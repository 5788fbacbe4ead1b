/*
 * Between start and stop, a receiver listens for adapter state changes, and the scanner reports
 * each address it sees through notifyScannedDevice. The flag set by setShouldRestartLeScan decides
 * whether the receiver acts at all. With the flag set, an adapter that turns off has its address
 * count cleared and is enabled again. When that adapter comes back on, the LE scan restarts with
 * the callback given at construction. Without the flag, state changes are ignored.
 */
package com.dalrovex.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Works around the Bluetooth stack of Android 4.4, which crashes after it has seen too many
 * distinct device addresses. It counts the addresses and, when the adapter goes off while
 * scanning, turns it on again and restarts the LE scan.
 */
class BluetoothCrashResolver {
    private static final Logger logger = LoggerFactory.getLogger(BluetoothCrashResolver.class);
    /**
     * Reaching this many distinct addresses only logs a warning; nothing is cleared until the
     * adapter actually goes off.
     */
    private static final int MAX_DISTINCT_ADDRESSES = 1990;

    private final Context context;
    private final BluetoothAdapter.LeScanCallback callback;
    private final Set<String> distinctAddresses = new HashSet<>();
    private boolean shouldRestartLeScan;
    private boolean started;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields ERROR, which matches neither branch, so such a broadcast is
            // ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
                return;
            if (state == BluetoothAdapter.STATE_OFF && shouldRestartLeScan) {
                logger.warn("Bluetooth went off while scanning after {} distinct addresses, turning it on again", distinctAddresses.size());
                // The count starts over because the restarted stack has seen no addresses yet.
                distinctAddresses.clear();
                adapter.enable();
            } else if (state == BluetoothAdapter.STATE_ON && shouldRestartLeScan) {
                logger.debug("Bluetooth is on again, restarting the LE scan");
                adapter.startLeScan(callback);
            }
        }
    };

    BluetoothCrashResolver(Context context, BluetoothAdapter.LeScanCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    synchronized void start() {
        // The started flag makes start and stop idempotent: the receiver is registered at most
        // once, and stop before start does nothing.
        if (started)
            return;
        started = true;
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    synchronized void stop() {
        if (!started)
            return;
        started = false;
        context.unregisterReceiver(stateReceiver);
    }

    void setShouldRestartLeScan(boolean shouldRestartLeScan) {
        this.shouldRestartLeScan = shouldRestartLeScan;
    }

    synchronized void notifyScannedDevice(String address) {
        distinctAddresses.add(address);
        // The set ignores repeats, so only new addresses grow it; once it holds 1990, every later
        // call warns again, repeats included.
        if (distinctAddresses.size() >= MAX_DISTINCT_ADDRESSES)
            logger.warn("Seen {} distinct Bluetooth addresses, the Bluetooth stack may crash", distinctAddresses.size());
    }
}
