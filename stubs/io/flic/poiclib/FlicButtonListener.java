// Stand-in for Flic's poiclib FlicButtonListener (not served by any registry here): the methods
// that mono.io.flic.poiclib.FlicButtonListenerImplementor implements.
package io.flic.poiclib;

public interface FlicButtonListener {
    void onBootCounterUpdated(FlicButton button, int bootCounter, int flags);

    void onButtonClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isClick, boolean isHold);

    void onButtonSingleOrDoubleClick(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick);

    void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold);

    void onButtonUpOrDown(FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown);

    void onConnect(FlicButton button);

    void onConnectionFailed(FlicButton button, int status);

    void onDisconnect(FlicButton button, int flicError, boolean willReconnect);

    void onGotRevision(FlicButton button, int revision);

    void onReadRemoteRssi(FlicButton button, int rssi, int status);

    void onReady(FlicButton button);
}
