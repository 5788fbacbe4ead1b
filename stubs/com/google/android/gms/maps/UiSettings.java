// Stand-in for Google Maps for Android (not served by any registry here): the map's controls,
// which the stand-in does not draw, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setCompassEnabled(boolean enabled) { }

    public void setZoomControlsEnabled(boolean enabled) { }

    public void setMyLocationButtonEnabled(boolean enabled) { }

    public void setMapToolbarEnabled(boolean enabled) { }

    public void setIndoorLevelPickerEnabled(boolean enabled) { }
}
