/*
 * Holds one achievement read from a JSON object: an integer total and a string id, both required,
 * with getTotal returning the total boxed.
 */
package cr.didi.didi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Achievement {
    private int mTotal;
    private String mId;

    public Achievement(JSONObject jsonObject) throws JSONException{
        this.mTotal = jsonObject.getInt("total");
        this.mId = jsonObject.getString("_id");
    }

    public Integer getTotal() {
        return mTotal;
    }

    public String getId() {
        return mId;
    }
}
