/*
 * Turns the stream of camera changes into a single event. Changes that still sit on the starting
 * target are ignored, and after the first one that moves away, this instance never calls the
 * listener again.
 */
package cr.didi.didi.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Reports, once, the first camera target that differs from the initial one.
 */
public class ScrollCameraChangeListener implements GoogleMap.OnCameraChangeListener {

    public interface OnMapScrollStoppedListener {
        void onMapScrollStopped(LatLng position);
    }

    private final LatLng mInitialTarget;
    private final OnMapScrollStoppedListener mListener;
    private boolean mFired;

    public ScrollCameraChangeListener(GoogleMap map, LatLng initialTarget, OnMapScrollStoppedListener listener) {
        mInitialTarget = initialTarget;
        mListener = listener;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        LatLng target = position.target;
        // Coordinates are compared as exact doubles, so even a tiny drift counts as a move.
        if (mFired || (target.latitude == mInitialTarget.latitude && target.longitude == mInitialTarget.longitude)) {
            return;
        }
        mFired = true;
        mListener.onMapScrollStopped(target);
    }
}
