// Stand-in for the Uber rides SDK's RideRequestButton: a tap opens a view intent for a made-up ride request URI.
package com.uber.sdk.android.rides;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.uber.sdk.rides.client.ServerTokenSession;

public class RideRequestButton extends Button {
    /** ACTION_VIEW data: stubride://request?pickup_latitude=..&pickup_longitude=..&pickup_nickname=..
     *  &pickup_address=..&dropoff_latitude=..&dropoff_longitude=..&dropoff_nickname=..&dropoff_address=.. */
    public static final String SCHEME = "stubride";

    private RideParameters mRideParameters;
    private ServerTokenSession mSession;

    public RideRequestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Request a ride");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRideParameters != null) {
                    // No Uber app or web page is chosen: whatever activity handles the stubride
                    // view intent gets it, and a tap before setRideParameters does nothing.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, getRideUri()));
                }
            }
        });
    }

    public void setRideParameters(RideParameters rideParameters) {
        mRideParameters = rideParameters;
    }

    public void setSession(ServerTokenSession session) {
        // Kept but never read; the SDK uses it to fetch estimates.
        mSession = session;
    }

    /** The real button fetches time and price estimates; there is no server here. */
    public void loadRideInformation() {
    }

    private Uri getRideUri() {
        RideParameters p = mRideParameters;
        return new Uri.Builder().scheme(SCHEME).authority("request")
                .appendQueryParameter("pickup_latitude", String.valueOf(p.mPickupLatitude))
                .appendQueryParameter("pickup_longitude", String.valueOf(p.mPickupLongitude))
                .appendQueryParameter("pickup_nickname", p.mPickupNickname)
                .appendQueryParameter("pickup_address", p.mPickupAddress)
                .appendQueryParameter("dropoff_latitude", String.valueOf(p.mDropoffLatitude))
                .appendQueryParameter("dropoff_longitude", String.valueOf(p.mDropoffLongitude))
                .appendQueryParameter("dropoff_nickname", p.mDropoffNickname)
                .appendQueryParameter("dropoff_address", p.mDropoffAddress)
                .build();
    }
}
