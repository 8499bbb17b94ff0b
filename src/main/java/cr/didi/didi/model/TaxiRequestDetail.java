/*
 * Captures a taxi request's state, its id from the nested "_id.$oid" and the driver's plate; only
 * the plate is optional.
 */
package cr.didi.didi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxiRequestDetail {
    private String mState;
    private String mLicensePlate;
    private String mId;

    public TaxiRequestDetail(JSONObject jsonObject) throws JSONException {
        mState = jsonObject.getString("state");
        mId = jsonObject.getJSONObject("_id").getString("$oid");
        // The plate defaults to "" so getLicensePlate never returns null when driver_details or
        // its plate key is missing.
        mLicensePlate = "";
        if (jsonObject.has("driver_details")) {
            JSONObject driverDetails = jsonObject.getJSONObject("driver_details");
            if (driverDetails.has("taxi_license_plate"))
                mLicensePlate = driverDetails.getString("taxi_license_plate");
        }
    }

    public String getState() {
        return mState;
    }

    public String getId() {
        return mId;
    }

    public String getLicensePlate() {
        return mLicensePlate;
    }
}
