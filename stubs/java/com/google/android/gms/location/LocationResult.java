// Stand-in for Google Play services location's LocationResult.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> mLocations;

    LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    /**
     * No getLastLocation here; each result holds one fix.
     */
    public List<Location> getLocations() {
        return mLocations;
    }
}
