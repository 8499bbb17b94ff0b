// Stand-in for Google Play services maps' UiSettings: keeps the flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mGesturesEnabled = true;
    private boolean mZoomControlsEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mGesturesEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }
}
