// Stand-in for Flic's poiclib FlicManagerListener (not served by any registry here): the methods
// that mono.io.flic.poiclib.FlicManagerListenerImplementor implements.
package io.flic.poiclib;

public interface FlicManagerListener {
    void onBdAddrRangeSyncFailed();

    void onBluetoothStateChange(int state);

    void onDiscover(String bdAddr, int rssi, boolean isPrivateMode, int revision);

    void onFoundUnknownButton(String bdAddr, boolean isPrivateMode);

    boolean onStartScanFailed();
}
