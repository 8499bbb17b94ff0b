// Stand-in for Google Play services maps' MapFragment: a plain FrameLayout holding the marker views.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        mMap.setView(view);
        return view;
    }

    /** Hands the map over later on the main looper, never synchronously. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posts even before onCreateView, so the map can arrive with no view and its markers get
        // none.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
