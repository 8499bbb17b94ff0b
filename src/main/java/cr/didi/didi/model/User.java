/*
 * Parses the signed-in user's profile from JSON. Optional fields get defaults: an empty birthday
 * and phone, gender "M" and an experience of 0. Level, email and xp_next_level are required. The
 * two birthday helpers convert between a day/month/year form and a year/month/day form.
 */
package cr.didi.didi.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private String mName;
    private String mEmail;
    private String mPhoneNumber;
    private String mBirthday;
    private String mGenre;
    private int mLevel;
    private int mCurrentExperience;
    private int mMaxExperience;
    private boolean mNotifications;

    public User(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("name"))
            mName = jsonObject.getString("name");

        mLevel = jsonObject.getInt("level");
        mEmail = jsonObject.getString("email");

        if (jsonObject.has("birthday")) {
            mBirthday = jsonObject.getString("birthday");
        } else {
            mBirthday = "";
        }

        if (jsonObject.has("gender")) {
            mGenre = jsonObject.getString("gender");
        } else {
            // With no gender key, "M" is assumed, so isMale returns true.
            mGenre = "M";
        }

        if (jsonObject.has("phone")) {
            mPhoneNumber = jsonObject.getString("phone");
        } else {
            mPhoneNumber = "";
        }

        if (jsonObject.has("xp"))
            mCurrentExperience = jsonObject.getInt("xp");

        // The upper bound is the current experience plus what remains to the next level; for
        // example xp 120 and xp_next_level 80 give 200, and with no "xp" key the current value is
        // 0, so the bound equals xp_next_level.
        mMaxExperience = mCurrentExperience + jsonObject.getInt("xp_next_level");

        if (jsonObject.has("notifications")) {
            // Notifications are on only when the value is exactly "enabled"; any other value, or a
            // missing key, leaves them off.
            mNotifications = jsonObject.getString("notifications").equals("enabled");
        }
    }

    public boolean getNotifications() {
        return mNotifications;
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

    public int getCurrentExperience() {
        return mCurrentExperience;
    }

    public int getMaxExperience() {
        return mMaxExperience;
    }
    public String getPhoneNumber(){return mPhoneNumber; }

    /**
     * Reverses the three slash-separated parts, so "1990/05/07" becomes "07/05/1990". An empty
     * birthday returns "", and fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    public String getDisplayBirthDay(){
        if (mBirthday.equals("")) return "";
        String[] birthday = mBirthday.split("/");
        return birthday[2]+"/"+birthday[1]+"/"+birthday[0];
    }

    public boolean isMale(){
        return mGenre.equals("M");

    }

    /**
     * Takes day/month/year, pads day and month to two digits and returns year/month/day, so
     * "7/5/1990" becomes "1990/05/07". An empty input returns "".
     */
    public static String getServerBirthday(String birthday){
        if (birthday.equals("")) return "";
        String[] birthdayArray = birthday.split("/");
        String year = birthdayArray[2];
        String month = birthdayArray[1];
        if (month.length() == 1) month = "0"+month;
        String day = birthdayArray[0];
        if (day.length() == 1) day = "0"+day;
        return  year+"/"+month+"/"+day;

    }

}
