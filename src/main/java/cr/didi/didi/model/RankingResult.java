/*
 * Parses a ranking response into the caller's own entry, the top entries in array order and a
 * total count. Every key is required, and one malformed entry makes the whole constructor throw.
 */
package cr.didi.didi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingResult {
    private Ranking mMe;
    private ArrayList<Ranking> mTop;
    private int mTotal;

    public RankingResult(JSONObject jsonObject) throws JSONException {
        mMe = new Ranking(jsonObject.getJSONObject("me"));
        JSONArray topJsonArray = jsonObject.getJSONArray("top");
        mTop = new ArrayList<>();
        for (int i = 0; i < topJsonArray.length(); i++) {
            Ranking ranking = new Ranking(topJsonArray.getJSONObject(i));
            mTop.add(ranking);
        }
        mTotal = jsonObject.getInt("total");
    }

    public Ranking getMe() {
        return mMe;
    }

    /**
     * Returns the internal list, so changes made by a caller are seen by this object.
     */
    public ArrayList<Ranking> getTop() {
        return mTop;
    }

    public int getTotal() {
        return mTotal;
    }
}
