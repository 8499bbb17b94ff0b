// Stand-in for Google Play services maps' UiSettings: the stand-in map has no gestures or controls to switch.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
