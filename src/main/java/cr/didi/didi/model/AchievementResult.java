/*
 * Parses a JSON response into Achievement objects, one per element of its results array and in the
 * same order, plus the response's overall integer total. If the results array, an element's total
 * or _id, or the response total is missing, the constructor throws JSONException and no partial
 * result is returned.
 */
package cr.didi.didi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementResult {
    private ArrayList<Achievement> mItems;
    private int mTotal;

    public AchievementResult(JSONObject jsonObject) throws JSONException {
        JSONArray achievements = jsonObject.getJSONArray("results");

        this.mItems = new ArrayList<>();

        for (int i = 0; i < achievements.length(); i++) {
            this.mItems.add(new Achievement(achievements.getJSONObject(i)));
        }

        this.mTotal = jsonObject.getInt("total");
    }

    public ArrayList<Achievement> getItems() {
        return mItems;
    }

    public int getTotal() {
        return mTotal;
    }
}
