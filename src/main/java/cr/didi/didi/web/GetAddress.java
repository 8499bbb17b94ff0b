/*
 * Turns a Location into a one-line address on a background thread with the platform Geocoder and
 * gives the string to a listener on the UI thread. A geocoder I/O error, a coordinate out of range
 * or an empty match list each produce the localized error_getting_address text rather than null.
 * Otherwise the first address line is joined with the locality when there is one.
 */
package cr.didi.didi.web;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import cr.didi.didi.R;
import cr.didi.didi.util.Prefs;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddress extends AsyncTask<Void, Void, String> {

    public interface GetAddressListener {
        void onGetAddress(String address);
    }

    private final Context mContext;
    private final GetAddressListener mListener;
    private final Location mLocation;

    public GetAddress(Context context, Location location, GetAddressListener listener) {
        mContext = context;
        mListener = listener;
        mLocation = location;
    }

    @Override
    protected String doInBackground(Void... voids) {

        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(
                    mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    1); // Here 1 represent max location result to returned
        } catch (IOException e) {
            e.printStackTrace();
            return mContext.getString(R.string.error_getting_address);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            return mContext.getString(R.string.error_getting_address);
        }

        Prefs.log("GetAddress", "Result: " + addresses);

        if(addresses != null && addresses.size() > 0) {
            Address fetchedAddress = addresses.get(0);

            String streetAddress = fetchedAddress.getMaxAddressLineIndex() >= 0 ? fetchedAddress.getAddressLine(0) : "";
            if (fetchedAddress.getLocality() == null) return streetAddress;
            // Example: line "12 Main St" with locality "Springfield" gives "12 Main St,
            // Springfield"; with no address lines but a locality, the result starts with ", ".
            return String.format("%s, %s", streetAddress,fetchedAddress.getLocality());
        }
        else {
            return mContext.getString(R.string.error_getting_address);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        mListener.onGetAddress(s);
    }
}
