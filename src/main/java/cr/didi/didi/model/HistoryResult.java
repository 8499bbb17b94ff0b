/*
 * Parses a history response into History entries from its actions array, in order, plus the
 * overall total. Every entry receives the same server_time as the reference for its age.
 */
package cr.didi.didi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryResult {
    private ArrayList<History> mItems;
    private int mTotal;

    public HistoryResult(JSONObject jsonObject) throws JSONException {
        // server_time is read as a double and cast to long milliseconds before it is passed on, so
        // a fractional value such as 1500.9 becomes 1500.
        double currentTimeStamp = jsonObject.getDouble("server_time");

        JSONArray itemsArray = jsonObject.getJSONArray("actions");

        this.mItems = new ArrayList<>();

        for (int i = 0; i < itemsArray.length(); i++) {
            this.mItems.add(new History(itemsArray.getJSONObject(i), (long) currentTimeStamp));
        }

        this.mTotal = jsonObject.getInt("total");
    }

    public ArrayList<History> getItems() {
        return mItems;
    }

    public int getTotal() {
        return mTotal;
    }
}
