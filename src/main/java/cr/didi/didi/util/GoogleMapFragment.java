/*
 * Hands the map to the host activity: on attach the activity is taken as the listener, the map is
 * requested asynchronously, and the ready map is passed straight through to that activity.
 */
package cr.didi.didi.util;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Map fragment declared in the layouts. The host activity must implement
 * OnGoogleMapFragmentListener and gets the map once it is ready.
 */
public class GoogleMapFragment extends MapFragment {

    public interface OnGoogleMapFragmentListener {
        void onMapReady(GoogleMap map);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the host activity does not
        // implement the interface.
        final OnGoogleMapFragmentListener listener = (OnGoogleMapFragmentListener) activity;
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                listener.onMapReady(map);
            }
        });
    }
}
