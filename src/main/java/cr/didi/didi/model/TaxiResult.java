/*
 * Pairs a caller-supplied result code with an optional id read from "$oid". A null object or a
 * missing key leaves the id null, and the error is printed rather than thrown.
 */
package cr.didi.didi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxiResult {
    private int mResult;
    private String mId;

    public TaxiResult(JSONObject jsonObject, int result) {
        if (jsonObject != null) {
            try {
                mId = jsonObject.getString("$oid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mResult = result;
    }

    public int getResult() {
        return mResult;
    }

    public String getId() {
        return mId;
    }
}
