// Stand-in for Google Play services maps' Marker: made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;

    /**
     * Public here; only the snippet can be read back.
     */
    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }
}
