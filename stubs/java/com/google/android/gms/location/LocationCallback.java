// Stand-in for Google Play services location's LocationCallback.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /**
     * No onLocationAvailability here.
     */
    public void onLocationResult(LocationResult result) {
    }
}
