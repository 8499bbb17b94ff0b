/*
 * Builds one map item from a server JSON object in the constructor. Required keys (the interaction
 * counts, location, name, type, menu_list) are read with getters that throw JSONException when
 * absent, while optional keys are guarded by has(), so a missing optional field leaves null or an
 * empty list. The stored type string then drives three parallel lookups that pick a drawable, a
 * string resource and a color resource for display. The inner classes Phone, Email, Schedule and
 * SocialInfo each parse one nested JSON piece; they are non-static, so they are created through
 * the enclosing Place during construction. Vote and favorite flags and counts can be changed later
 * through setters, with counts clamped at zero.
 */
package cr.didi.didi.model;

import android.content.Context;

import cr.didi.didi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place {
    private double mLatitude;
    private double mLongitude;
    private String mName;
    private String mType;
    private List<String> mMenuList;
    private String mDescription;
    private String mAddress;
    private List<Phone> mPhoneNumbers;
    private List<Email> mEmails;
    private String mWebsite;
    private Schedule mSchedule;
    private SocialInfo mSocialInfo;
    private boolean mDownVoted;
    private boolean mUpVoted;
    private boolean mFavorited;
    private int mUpVotes;
    private int mDownVotes;
    private int mFavorites;
    private String mPlaceName;
    private String mPlaceId;
    private String mProductType;
    private String mPromoType;
    private String mStartDate;
    private String mEndDate;
    private List<String> mConditions;

    /**
     * Required keys are read first, and any exception thrown here or by a nested parser is not
     * caught, so a single bad field aborts the whole Place rather than leaving a partial one.
     */
    public Place(JSONObject jsonObject) throws JSONException {
        JSONObject interaction = jsonObject.getJSONObject("interaction");
        mDownVotes = interaction.getInt("downvote");
        mUpVotes = interaction.getInt("upvote");
        mFavorites = interaction.getInt("epic");

        JSONObject location = jsonObject.getJSONObject("location");
        mLatitude = location.getDouble("lat");
        mLongitude = location.getDouble("long");

        mName = jsonObject.getString("name");

        mType = jsonObject.getString("type");

        // Only the keys of menu_list become menu entries; their values are ignored, and the order
        // is whatever keys() yields.
        JSONObject menusObject = jsonObject.getJSONObject("menu_list");
        mMenuList = new ArrayList<>();
        Iterator<String> menusIterator = menusObject.keys();
        while (menusIterator.hasNext()) {
            mMenuList.add(menusIterator.next());
        }

        if (jsonObject.has("description"))
            mDescription = jsonObject.getString("description");

        if (jsonObject.has("directions"))
            mAddress = jsonObject.getString("directions");

        // The list is created even when "phones" is absent, so getPhoneNumbers returns an empty
        // list rather than null after construction; emails and conditions follow the same pattern.
        mPhoneNumbers = new ArrayList<>();
        if (jsonObject.has("phones")) {
            JSONArray phonesJsonArray = jsonObject.getJSONArray("phones");
            for (int i = 0; i < phonesJsonArray.length(); i++) {
                Phone phone = new Phone(phonesJsonArray.getJSONObject(i));
                mPhoneNumbers.add(phone);
            }
        }

        mEmails = new ArrayList<>();
        if (jsonObject.has("emails")) {
            JSONArray emailsJsonArray = jsonObject.getJSONArray("emails");
            for (int i = 0; i < emailsJsonArray.length(); i++) {
                Email email = new Email(emailsJsonArray.getJSONObject(i));
                mEmails.add(email);
            }
        }

        if (jsonObject.has("website"))
            mWebsite = jsonObject.getString("website");

        if (jsonObject.has("schedule"))
            mSchedule = new Schedule(jsonObject.getJSONObject("schedule"));

        if (jsonObject.has("social"))
            mSocialInfo = new SocialInfo(jsonObject.getJSONObject("social"));

        // Each string in user_interaction sets the matching flag for the current user; unknown
        // strings are ignored and repeated entries just set the same flag again.
        if (jsonObject.has("user_interaction")) {
            JSONArray userInteractions = jsonObject.getJSONArray("user_interaction");
            for (int i = 0; i < userInteractions.length(); i++) {
                String interactionString = userInteractions.getString(i);
                if (interactionString.equals("epic")) {
                    mFavorited = true;
                } else if (interactionString.equals("upvote")) {
                    mUpVoted = true;
                } else if (interactionString.equals("downvote")) {
                    mDownVoted = true;
                }
            }
        }

        if (jsonObject.has("place_name"))
            mPlaceName = jsonObject.getString("place_name");

        // The "place" value is a nested object, and the id is its "$oid" string.
        if (jsonObject.has("place"))
            mPlaceId = jsonObject.getJSONObject("place").getString("$oid");

        if (jsonObject.has("promo_type"))
            mPromoType = jsonObject.getString("promo_type");

        if (jsonObject.has("product_type"))
            mProductType = jsonObject.getString("product_type");

        if (jsonObject.has("start_date"))
            mStartDate = jsonObject.getString("start_date");

        if (jsonObject.has("end_date"))
            mEndDate = jsonObject.getString("end_date");

        mConditions = new ArrayList<>();
        if (jsonObject.has("conditions")) {
            JSONArray conditions = jsonObject.getJSONArray("conditions");
            for (int i = 0; i < conditions.length(); i++) {
                mConditions.add(conditions.getString(i));
            }
        }
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Any type other than the four known ones falls back to the place icon.
     */
    public int getTypeImageId() {
        if (mType.equals("place")) {
            return R.drawable.ic_place;
        } else if (mType.equals("event")) {
            return R.drawable.ic_event;
        } else if (mType.equals("product_service")) {
            return R.drawable.ic_product_service;
        } else if (mType.equals("promotion")) {
            return R.drawable.ic_promotion;
        } else {
            return R.drawable.ic_place; //Default
        }
    }

    public String getPromoType() {
        return mPromoType;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getName() {
        return mName;
    }

    public List<String> getMenuList() {
        return mMenuList;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Returns the first phone's number, or null when the list is empty, so callers needing only
     * one number don't have to index the list.
     */
    public String getPhoneNumber() {
        return (mPhoneNumbers != null && mPhoneNumbers.size() > 0) ? mPhoneNumbers.get(0).getPhone() : null;
    }

    public List<Phone> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    public List<Email> getEmails() {
        return mEmails;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public Schedule getSchedule() {
        return mSchedule;
    }

    public SocialInfo getSocialInfo() {
        return mSocialInfo;
    }

    /**
     * The product_service type is split by product_type: "service" gives the service label, while
     * any other value or a missing product_type gives the product label. Unknown types return the
     * promotion label.
     */
    public int getTypeName() {
        if (mType.equals("place")) {
            return R.string.place;
        } else if (mType.equals("event")) {
            return R.string.event;
        } else if (mType.equals("product_service")) {
            return (mProductType != null && mProductType.equals("service")) ? R.string.service : R.string.product;
        } else if (mType.equals("promotion")) {
            return R.string.promotion;
        } else {
            return R.string.promotion; //Default
        }
    }
    
    /**
     * Unknown types get white instead of one of the four type colors.
     */
    public int getTypeColor() {
        if (mType.equals("place")) {
            return R.color.didi_olive;
        } else if (mType.equals("event")) {
            return R.color.didi_purple;
        } else if (mType.equals("product_service")) {
            return R.color.didi_indigo;
        } else if (mType.equals("promotion")) {
            return R.color.didi_orange;
        } else {
            return R.color.didi_white; //Default
        }
    }

    /**
     * The int counts are autoboxed, so these Integer getters never return null.
     */
    public Integer getUpVotes() {
        return mUpVotes;
    }

    public Integer getDownVotes() {
        return mDownVotes;
    }

    public Integer getFavorites() {
        return mFavorites;
    }

    public boolean isDownVoted() {
        return mDownVoted;
    }

    public boolean isUpVoted() {
        return mUpVoted;
    }

    public boolean isFavorited() {
        return mFavorited;
    }

    /**
     * The flag setters and count setters are independent; changing a flag does not adjust its
     * count, so callers change both when they need them to stay in step.
     */
    public void setDownVoted(boolean downVoted) {
        this.mDownVoted = downVoted;
    }

    public void setFavorited(boolean favorited) {
        this.mFavorited = favorited;
    }

    public void setUpVoted(boolean upVoted) {
        this.mUpVoted = upVoted;
    }

    /**
     * Negative values are clamped to zero, so setFavorites(-1) stores 0; this keeps a decrement
     * below zero from showing a negative count.
     */
    public void setFavorites(int favorites) {
        this.mFavorites = Math.max(0, favorites);
    }

    public void setDownVotes(int downVotes) {
        this.mDownVotes = Math.max(0, downVotes);
    }

    public void setUpVotes(int upVotes) {
        this.mUpVotes = Math.max(0, upVotes);
    }


    public String getPlaceName(){
        return mPlaceName;
    }

    public String getPlaceId(){
        return mPlaceId;
    }

    public List<String> getConditions() {
        return mConditions;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public String getStartDate() {
        return mStartDate;
    }


    /***** Sub classes *****/

    public class Phone {
        private String mPhone;
        private String mDescription;

        /**
         * Both "phone" and "description" are required; a missing one throws and, through the outer
         * constructor, rejects the whole Place.
         */
        public Phone(JSONObject jsonObject) throws JSONException {
            mPhone = jsonObject.getString("phone");
            mDescription = jsonObject.getString("description");
        }

        public String getPhone() {
            return mPhone;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    public class Email {
        private String mEmail;
        private String mDescription;

        /**
         * As with Phone, both keys are required and a missing one fails the enclosing Place.
         */
        public Email(JSONObject jsonObject) throws JSONException {
            mEmail = jsonObject.getString("email");
            mDescription = jsonObject.getString("description");
        }

        public String getEmail() {
            return mEmail;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * Keeps the schedule as a map from each JSON key to its list of string values and turns it
     * into titled, display-ready rows on request.
     */
    public class Schedule {
        private Map<String, List<String>> mValues;

        /**
         * A string value becomes a one-element list and any other value is read as an array whose
         * elements are converted with toString; for example "k": "x" gives ["x"] and "k": ["a",
         * "b"] gives ["a", "b"]. A value that is neither a string nor an array makes getJSONArray
         * throw.
         */
        public Schedule(JSONObject jsonObject) throws JSONException {
            mValues = new HashMap<>();

            Iterator<String> valuesIterator = jsonObject.keys();
            while (valuesIterator.hasNext()) {
                String key = valuesIterator.next();
                List<String> values = new ArrayList<>();
                Object valueObject = jsonObject.get(key);
                if (valueObject instanceof String) {
                    values.add((String) valueObject);
                } else {
                    JSONArray valuesArray = jsonObject.getJSONArray(key);
                    for (int i = 0; i < valuesArray.length(); i++) {
                        values.add(valuesArray.get(i).toString());
                    }
                }

                mValues.put(key, values);
            }
        }

        /**
         * Builds one item per key, with the title and text formatted from resources; because the
         * map is a HashMap, the order of the rows is unspecified.
         */
        public List<ScheduleItem> getItems(Context context) {
            List<ScheduleItem> items = new ArrayList<>();
            for (String key : mValues.keySet()) {
                ScheduleItem scheduleItem = new ScheduleItem();
                scheduleItem.title = getScheduleTitle(key, context);
                scheduleItem.text = getScheduleText(mValues.get(key), context);
                items.add(scheduleItem);
            }

            return items;
        }

        /**
         * Joins the values with " - ", so ["08:00", "17:00"] becomes "08:00 - 17:00", a single
         * value stays as it is and an empty list gives "".
         */
        private String getScheduleText(List<String> values, Context context) {
            StringBuilder sb = new StringBuilder();
            if (values.size() > 0) {
                sb.append(values.get(0));
            }
            for (int i = 1; i < values.size(); i++) {
                sb.append(" - ").append(values.get(i));
            }

            return sb.toString();
        }

        /**
         * The keys "start" and "end" map to fixed labels. For any other key, each letter M, T, W,
         * R, F, S, U is replaced with the localized day name, with no separator added, so "MF"
         * yields the Monday string immediately followed by the Friday string. The contains checks
         * test the original key, not the partly replaced result.
         */
        private String getScheduleTitle(String calendar, Context context) {
            if (calendar.equals("start"))
                return context.getString(R.string.beginning);

            if (calendar.equals("end"))
                return context.getString(R.string.end);

            String date = calendar;
            if (calendar.contains("M")) {
                date = date.replace("M", context.getString(R.string.monday));
            }

            if (calendar.contains("T")) {
                date = date.replace("T", context.getString(R.string.tuesday));
            }

            if (calendar.contains("W")) {
                date = date.replace("W", context.getString(R.string.wednesday));
            }

            if (calendar.contains("R")) {
                date = date.replace("R", context.getString(R.string.thursday));
            }

            if (calendar.contains("F")) {
                date = date.replace("F", context.getString(R.string.friday));
            }

            if (calendar.contains("S")) {
                date = date.replace("S", context.getString(R.string.saturday));
            }

            if (calendar.contains("U")) {
                date = date.replace("U", context.getString(R.string.sunday));
            }

            return date;
        }

        /**
         * Plain mutable holder filled by getItems with one title and one text.
         */
        public class ScheduleItem {
            public String title;
            public String text;
        }
    }

    public class SocialInfo {
        /**
         * Each key is copied with its value read as a string.
         */
        private Map<String, String> mValues;

        public SocialInfo(JSONObject jsonObject) throws JSONException {
            mValues = new HashMap<>();

            Iterator<String> valuesIterator = jsonObject.keys();
            while (valuesIterator.hasNext()) {
                String key = valuesIterator.next();
                mValues.put(key, jsonObject.getString(key));
            }
        }

        /**
         * Returns the internal map itself, so changes made by a caller are seen by this object.
         */
        public Map<String, String> getItems() {
            return mValues;
        }
    }
}
