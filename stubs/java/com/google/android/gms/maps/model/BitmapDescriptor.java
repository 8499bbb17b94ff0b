// Stand-in for Google Play services maps' BitmapDescriptor: holds a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int mResId;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }

    /**
     * Not in the real API.
     */
    public int getResourceId() {
        return mResId;
    }
}
