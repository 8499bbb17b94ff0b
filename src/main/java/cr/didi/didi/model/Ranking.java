/*
 * Holds one leaderboard entry parsed from a JSON object; only the name is optional, and every
 * other field must be present or the constructor throws JSONException.
 */
package cr.didi.didi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Ranking {
    private String mName;
    private String mId;
    private String mEmail;
    private int mLevel;
    private int mRank;
    private int mXp;

    public Ranking(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("name"))
            mName = jsonObject.getString("name");

        mLevel = jsonObject.getInt("level");
        mRank = jsonObject.getInt("rank");
        mEmail = jsonObject.getString("email");
        mXp = jsonObject.getInt("xp");
        // The id is the "$oid" string inside the nested "_id" object.
        mId = jsonObject.getJSONObject("_id").getString("$oid");
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getRank() {
        return mRank;
    }

    public String getId() {
        return mId;
    }

    public int getXp() {
        return mXp;
    }
}
