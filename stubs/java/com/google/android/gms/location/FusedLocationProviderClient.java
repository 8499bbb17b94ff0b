// Stand-in for Google Play services location's FusedLocationProviderClient: fixes come from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final List<String> PROVIDERS = Arrays.asList(
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER);

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Listens (no minimum interval) on every present gps/network/fused provider; first sends the newest last known fix. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // A null looper means the main looper here; the real client uses the calling thread's
        // looper.
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mListeners.put(callback, listener);

        Location last = null;
        List<String> present = mLocationManager.getAllProviders();
        for (String provider : PROVIDERS) {
            if (!present.contains(provider)) {
                continue;
            }
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
            // The request's priority and intervals are ignored: every fix from each provider is
            // passed on, one per LocationResult.
            mLocationManager.requestLocationUpdates(provider, 0, 0, listener, looper);
        }

        if (last != null) {
            final Location lastKnown = last;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (mListeners.containsKey(callback)) {
                        callback.onLocationResult(new LocationResult(Collections.singletonList(lastKnown)));
                    }
                }
            });
        }
    }

    /**
     * Returns nothing; the real method returns a Task.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }
}
