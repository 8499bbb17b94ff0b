/*
 * Parses a response's notifications array into Notification objects, in order, plus the response
 * total. A missing key or malformed entry makes the constructor throw JSONException, and no
 * partial result is returned.
 */
package cr.didi.didi.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationResult {
    private ArrayList<Notification> mNotifications;
    private int mTotal;

    public NotificationResult(JSONObject jsonObject) throws JSONException {
        JSONArray notificationsArray = jsonObject.getJSONArray("notifications");

        this.mNotifications = new ArrayList<>();

        for (int i = 0; i < notificationsArray.length(); i++) {
            this.mNotifications.add(new Notification(notificationsArray.getJSONObject(i)));
        }

        this.mTotal = jsonObject.getInt("total");
    }

    public ArrayList<Notification> getNotifications() {
        return mNotifications;
    }

    public int getTotal() {
        return mTotal;
    }
}
