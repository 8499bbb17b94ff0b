/*
 * Represents one user action from a history response and turns it into display values. The icon is
 * a drawable chosen by action name, the age is a relative string, and the title has a fallback.
 * The age is the difference between the item's own timestamp and a reference time passed to the
 * constructor, so getTime depends only on those two millisecond values and not on the device
 * clock.
 */
package cr.didi.didi.model;

import android.content.Context;

import cr.didi.didi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class History {
    private String mId;
    private String mTitle;
    private String mAction;

    private long mTimeStamp;
    private long mCurrentTimeStamp;

    /**
     * action and time_stamp.$date are required and throw JSONException when missing. item and
     * item_name are optional; when absent, the id and title stay null.
     */
    public History(JSONObject jsonObject, long currentTimeStamp) throws JSONException {
        if (jsonObject.has("item")) {
            this.mId = jsonObject.getJSONObject("item").getString("$oid");
        }

        if (jsonObject.has("item_name")) {
            this.mTitle = jsonObject.getString("item_name");
        }

        this.mAction = jsonObject.getString("action");
        this.mTimeStamp = jsonObject.getJSONObject("time_stamp").getLong("$date");
        this.mCurrentTimeStamp = currentTimeStamp;
    }

    public String getId() {
        return mId;
    }

    public String getAction() {
        return mAction;
    }

    /**
     * Matches the action string exactly; any unrecognized action gets the broken-link icon.
     */
    public int getImageTypeId() {
        if (this.mAction.equals("epic")) {
            return R.drawable.ic_favorite;
        } else if (this.mAction.equals("view")) {
            return R.drawable.ic_achievements;
        } else if (this.mAction.equals("upvote")) {
            return R.drawable.ic_like;
        } else if (this.mAction.equals("downvote")) {
            return R.drawable.ic_dislike;
        } else if (this.mAction.equals("search")) {
            return R.drawable.ic_search;
        } else if (this.mAction.equals("request_taxi")) {
            return R.drawable.ic_historyview_taxirequest;
        } else if (this.mAction.equals("share")) {
            return R.drawable.ic_historyview_share;
        } else if (this.mAction.equals("login")) {
            return R.drawable.ic_profile;
        }

        return R.drawable.ic_broken_link;
    }

    /**
     * Chooses the largest whole unit by integer division, using singular resources for a count of
     * exactly 1 and plural ones above it. For example, a difference of 90000000 ms gives 1 day,
     * and 7200000 ms gives 2 hours.
     */
    public String getTime(Context context) {
        long difference = this.mCurrentTimeStamp - this.mTimeStamp;

        // milliseconds per day
        int days = (int) (difference / 86400000L);

        if (days > 1) {
            return String.format(context.getString(R.string.history_days), days);
        } else if (days == 1) {
            return String.format(context.getString(R.string.history_day), days);
        }

        // milliseconds per hour
        int hours = (int) (difference / 3600000L);

        if (hours > 1) {
            return String.format(context.getString(R.string.history_hours), hours);
        } else if (hours == 1) {
            return String.format(context.getString(R.string.history_hour), hours);
        }

        // milliseconds per minute
        int minutes = (int) (difference / 60000L);

        if (minutes > 1) {
            return String.format(context.getString(R.string.history_minutes), minutes);
        } else if (minutes == 1) {
            return String.format(context.getString(R.string.history_minute), minutes);
        }

        // Reached when the difference is under a minute, and also when it is negative because the
        // item is newer than the reference time; the seconds string receives no number.
        return context.getString(R.string.history_seconds);
    }

    /**
     * A non-empty item_name always wins. Otherwise request_taxi and login get localized labels,
     * and any other action returns its raw string, so a share entry without a name is titled
     * share.
     */
    public String getTitle(Context context) {
        if (this.mTitle != null && !this.mTitle.isEmpty()) {
            return this.mTitle;
        }

        if (this.mAction.equals("request_taxi")) {
            return context.getString(R.string.request_taxi);
        } else if (this.mAction.equals("login")) {
            return context.getString(R.string.history_login);
        }

        return this.mAction;
    }
}
