// Stand-in for Google Play services' ApiException.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int mStatusCode;

    /**
     * The real ApiException takes a Status, not an int.
     */
    public ApiException(int statusCode) {
        super(String.valueOf(statusCode));
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
