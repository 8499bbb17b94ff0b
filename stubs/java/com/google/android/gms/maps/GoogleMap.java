// Stand-in for Google Play services maps' GoogleMap: keeps camera, markers and listeners; draws no map.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private final UiSettings mUiSettings = new UiSettings();
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private ViewGroup mView;

    /** Sets the view of the MapFragment; each marker shows in it as a child ImageView tagged with its Marker. */
    void setView(ViewGroup view) {
        mView = view;
    }

    public final void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    public final void animateCamera(CameraUpdate update) {
        // No animation: the camera jumps at once and the change listener fires before this
        // returns.
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** A click on the marker's view reaches the OnMarkerClickListener. */
    public final Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        // Markers added before MapFragment.onCreateView get no view and so can never be clicked.
        if (mView != null) {
            ImageView view = new ImageView(mView.getContext());
            if (options.getIcon() != null) {
                view.setImageResource(options.getIcon().getResourceId());
            }
            view.setTag(marker);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMarkerClickListener != null) {
                        // The listener's return value is ignored; the real map centres the marker
                        // and opens its info window when it returns false.
                        mOnMarkerClickListener.onMarkerClick(marker);
                    }
                }
            });
            mView.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return marker;
    }

    public final void clear() {
        if (mView != null) {
            mView.removeAllViews();
        }
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The stand-in map draws no location dot. */
    public final void setMyLocationEnabled(boolean enabled) {
    }
}
