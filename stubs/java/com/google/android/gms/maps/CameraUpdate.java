// Stand-in for Google Play services maps' CameraUpdate: a new target, or a whole new position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final CameraPosition mPosition;

    CameraUpdate(LatLng target, CameraPosition position) {
        mTarget = target;
        mPosition = position;
    }

    CameraPosition apply(CameraPosition current) {
        return mPosition != null ? mPosition : new CameraPosition(mTarget, current.zoom);
    }
}
