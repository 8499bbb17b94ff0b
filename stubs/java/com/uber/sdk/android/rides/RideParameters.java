// Stand-in for the Uber rides SDK's RideParameters: pickup and drop-off.
package com.uber.sdk.android.rides;

public class RideParameters {
    double mPickupLatitude;
    double mPickupLongitude;
    String mPickupNickname;
    String mPickupAddress;
    double mDropoffLatitude;
    double mDropoffLongitude;
    String mDropoffNickname;
    String mDropoffAddress;

    private RideParameters() {
    }

    public static class Builder {
        private final RideParameters mParameters = new RideParameters();

        public Builder setPickupLocation(double latitude, double longitude, String nickname, String address) {
            mParameters.mPickupLatitude = latitude;
            mParameters.mPickupLongitude = longitude;
            mParameters.mPickupNickname = nickname;
            mParameters.mPickupAddress = address;
            return this;
        }

        public Builder setDropoffLocation(double latitude, double longitude, String nickname, String address) {
            mParameters.mDropoffLatitude = latitude;
            mParameters.mDropoffLongitude = longitude;
            mParameters.mDropoffNickname = nickname;
            mParameters.mDropoffAddress = address;
            return this;
        }

        public RideParameters build() {
            // Returns the one object the builder keeps filling, so later setter calls change it
            // too, whereas the SDK's build makes a new RideParameters.
            return mParameters;
        }
    }
}
